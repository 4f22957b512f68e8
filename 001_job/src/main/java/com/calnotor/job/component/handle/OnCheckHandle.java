/*
 * Bean contract: returning false stops the job before init.
 */
package com.calnotor.job.component.handle;

import com.calnotor.job.model.JobContext;

/**
 * 执行检查接口，判断当前任务是否允许执行，类似红灯阻挡逻辑
 */
public interface OnCheckHandle {

	  Boolean onCheck(JobContext context);
}
