/*
 * Runs each batch's output on a shared thread pool instead of the input thread.
 */
package com.calnotor.job.component.handle;

import cn.hutool.core.thread.ExecutorBuilder;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.JobHandle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 使用线程池异步输出的任务执行
 **/
public class BatchJobHandle  extends BaseJobHandle implements JobHandle  {
	
	private ExecutorService saveExecutor;
	
	@Override
	synchronized void init(JobContext context)
	{
		super.init(context);
		// The pool is created once per handle instance and reused on later runs.
		if(saveExecutor == null)
		{
		   createExecutor(context);
		}
	}
	
	 //创建线程池
	private synchronized void createExecutor(JobContext context)
	{
		if(saveExecutor == null)
		{
	       // Sizes and the bounded queue come from job config. When the queue is full,
	       // CallerRunsPolicy runs output on the submitting thread, which slows input instead of
	       // rejecting the batch.
	       saveExecutor = ExecutorBuilder.create()
			.setCorePoolSize(context.getJobConfig().getThreadCorePoolSize())
			.setMaxPoolSize(context.getJobConfig().getThreadMaxPoolSize())
			.setHandler(new ThreadPoolExecutor.CallerRunsPolicy())
			.useArrayBlockingQueue(context.getJobConfig().getThreadBlockingQueue())
			.build();
		}
	}
	

	
	@Override
	public void doNext(BatchContext batchContext)
	{
		// The Future is not kept; output still records failures on the job context.
		saveExecutor.submit(()->{output(batchContext);});
	}
	
}
