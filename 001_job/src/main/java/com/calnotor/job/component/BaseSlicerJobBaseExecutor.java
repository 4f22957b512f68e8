/*
 * Hands each context of an already sliced list to the wrapped JobExecutor on a thread pool and
 * returns without waiting for any of them. Their results are not collected, and the pool is chosen
 * from the first context's settings.
 */
package com.calnotor.job.component;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.spi.SlicerJobExecutor;
import com.calnotor.job.utils.ThreadPoolUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class BaseSlicerJobBaseExecutor implements SlicerJobExecutor {
    public JobExecutor executor;
    public JobConfigSrv configSrv;
    /**
     * 重试handle，处理重试逻辑
     */
    public JobHandle retryJobHandle = null;

    public BaseSlicerJobBaseExecutor(@Qualifier("baseExecutor") JobExecutor executor, JobConfigSrv configSrv) {
        this.executor = executor;
        this.configSrv = configSrv;
    }

    /**
     * The first context alone chooses the thread pool, so an empty list fails at get(0). That
     * failure is passed on to the caller; otherwise the method returns null.
     */
    @Override
    public ReturnBiz<String> run(List<JobContext> contextList) {
        try {
            JobContext context = contextList.get(0);
            // A new ThreadPoolUtils is created on each call, and the pool it returns is chosen
            // from the first context only.
            ThreadPoolTaskExecutor taskExecutor = new ThreadPoolUtils().getThreadPool(context);
            for (JobContext tempContext : contextList) {
                // Each context is captured by the lambda and executed in the pool; errors thrown
                // inside a task do not reach the catch below, which only sees failures that happen
                // while submitting.
                taskExecutor.execute(new Thread(() -> {
                    executor.execute(tempContext);
                }));
            }
        } catch (Exception e) {
            SysExceptionEnum.UNKNOWN.throwError(e, "分片任务执行");
        }
        return null;
    }
}
