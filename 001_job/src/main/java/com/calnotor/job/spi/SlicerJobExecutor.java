/*
 * Declares how a list of shard contexts, such as those JobSlice produces, is run as one job.
 */
package com.calnotor.job.spi;

import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;

import java.util.List;

public interface SlicerJobExecutor {
	/***
	 * 执行分片job
	 * 
	 * @param contextList
	 * @return
	 */
	ReturnBiz<String> run(List<JobContext> contextList);
}
