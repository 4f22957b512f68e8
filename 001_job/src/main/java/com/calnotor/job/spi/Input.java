/*
 * Defines one input-side step that acts on a whole job context.
 */
package com.calnotor.job.spi;

import com.calnotor.job.model.JobContext;

/**
 * 数据输入输出两端定义
 */
public interface Input {
	void handle(JobContext ctx);
}
