package com.calnotor.job.spi;

import com.calnotor.job.model.JobContext;

/**
 * 任务流程执行完成之后 切面管理。
 * 如果是划分分片的任务，在同一时点的s是同一次，设计此接口可以做一些事情
 */
public interface JobComplete {
    /***
     * 任务执行完成回调。根据线程池上下文判断 该次同时点的执行是否完成
     * @param ctx
     */
    public void onComplete(JobContext ctx);
}
