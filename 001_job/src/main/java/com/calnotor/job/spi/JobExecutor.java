/*
 * Declares three ways to run a job: from a parameter string with sharding info, from a context, or
 * from a context with a lifecycle handle.
 */
package com.calnotor.job.spi;

import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.model.ShardingInfo;

public interface JobExecutor {
	// job--->param
	// 统一调度 执行
	ReturnBiz<String> execute(String param, ShardingInfo shardingInfo);

	ReturnBiz<String> execute(JobContext ctx);

	ReturnBiz<String> execute(JobContext ctx, JobHandle handle);
}
