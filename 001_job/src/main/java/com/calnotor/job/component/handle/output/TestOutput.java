/*
 * Logs the batch's transfer info as JSON, pauses for ten milliseconds, and then logs completion,
 * acting as an output that writes nothing.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.spi.Output;

public class TestOutput implements Output {

    @Override
    public void handle(BatchContext context) {
        context.getJobContext().debug("output-->{0}", JSONUtil.toJsonStr(context.getTransInfo()));
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
        context.getJobContext().debug("output-->完成", JSONUtil.toJsonStr(context.getTransInfo()));
    }
}
