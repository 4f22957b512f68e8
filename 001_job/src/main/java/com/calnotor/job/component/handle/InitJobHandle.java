package com.calnotor.job.component.handle;

import com.calnotor.job.model.JobContext;

/**
 * init JOB处理逻辑接口
 */
public interface InitJobHandle {
	
	
	  /**
	   * 	JOB初始化
	   * @param context
	   */
	  void preInitJob(JobContext context);
}
