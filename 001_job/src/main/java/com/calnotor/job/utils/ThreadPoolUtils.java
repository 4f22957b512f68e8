/*
 * Creates thread pools. getThreadPool builds a Spring executor sized from one job's configuration,
 * and createSimpleTaskExecutor builds a plain executor sized from system settings. Each call makes
 * a new pool that the caller must shut down. The class itself is an eagerly created singleton with
 * no state.
 */
package com.calnotor.job.utils;

import cn.hutool.core.thread.ExecutorBuilder;
import cn.hutool.core.thread.NamedThreadFactory;

import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.JobContext;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * @description 线程池工具类
 */
public class ThreadPoolUtils {

    private static ThreadPoolUtils instance = new ThreadPoolUtils();

    public static ThreadPoolUtils getInstance() {
        return instance;
    }

    public ThreadPoolTaskExecutor getThreadPool(JobContext context) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(context.getJobConfig().getThreadCorePoolSize());
        executor.setMaxPoolSize(context.getJobConfig().getThreadMaxPoolSize());
        executor.setQueueCapacity(context.getJobConfig().getThreadBlockingQueue());
        executor.setKeepAliveSeconds(30);
        executor.setThreadNamePrefix(context.getJobConfig().getJobName());
        // 线程池对拒绝任务的处理策略
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // initialize() creates the underlying executor, and the pool cannot accept tasks before
        // it.
        executor.initialize();
        return executor;
    }


    /**
     * 使用 hutool包 构建线程池
     @param threadNamePrefix 给定线程名称前缀
     **/
    public ThreadPoolExecutor createSimpleTaskExecutor(String  threadNamePrefix) {
        return ExecutorBuilder.create()
                .setCorePoolSize(PropertiesJob.SYS_CONFIG.thread_core_poolSize.getIntVal(0))
                .setMaxPoolSize(PropertiesJob.SYS_CONFIG.thread_max_poolSize.getIntVal(0))
                .setHandler(new ThreadPoolExecutor.CallerRunsPolicy())
                .setThreadFactory(new NamedThreadFactory(threadNamePrefix,false))
                .useArrayBlockingQueue(PropertiesJob.SYS_CONFIG.thread_blocking_queue.getIntVal(0))
                .build();
    }
}
