/*
 * Defines one step in a PipelineTransform chain. The pipeline calls onStart before rows, transform
 * for each row and onReduce at the end, and the defaults for these and onError only log.
 */
package com.calnotor.job.spi;

import cn.hutool.log.StaticLog;

import com.calnotor.job.model.BatchContext;

import java.util.Map;

// 数据传输接口
public interface Transform extends Metadata {
    default void     onStart(BatchContext batchContext) {
        StaticLog.debug(this.name() + " -- >start-->" + batchContext.getBatchKey());
    }
    /**
     * An implementation must call pipeline.onNext with this step to pass the row on; not calling
     * it stops the row here.
     */
    void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform pipeline);
    default   void onError(BatchContext batchContext, Throwable t) {
        StaticLog.error(this.name() + "-->" + batchContext.getBatchKey() + " -- >onError:" + t.getMessage());
    }
    //链路收尾 回调
    default void onReduce(final BatchContext batchContext){
        StaticLog.debug(this.name() + " -- >onReduce-->" + batchContext.getBatchKey());
    }
}
