/*
 * Gives transforms a forwarding hook held as a function rather than a pipeline link.
 */
package com.calnotor.job.spi;

import com.calnotor.job.model.BatchContext;

import java.util.Map;
import java.util.function.BiConsumer;

public abstract class TransformBase implements Transform {



    /**
     * Must be assigned before next is called, because next invokes it directly.
     */
    BiConsumer<BatchContext, Map<String, Object>> onNext;

    void next(BatchContext batchContext, Map<String, Object> data) {
        this.onNext.accept(batchContext, data);
    }


}
