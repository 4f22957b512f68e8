package com.calnotor.job.spi;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobTrans;

/**
 * 事务管理器
 */
public interface BatchTransManage {
	// 预写日志
	void writeAheadLog(BatchContext ctx);

	// 开始事务
	void startTrans(BatchContext ctx);

	// 结束事务
	void endTrans(BatchContext ctx);

	// 查询最后的事务
	JobTrans getLastTrans(JobConfigBean jobConfig);

	// 查询需要重试的事务
	JobTrans getRetryTrans(JobConfigBean jobConfig);
}
