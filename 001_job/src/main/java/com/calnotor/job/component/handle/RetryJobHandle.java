/*
 * Reruns a recorded batch. Start skips the check and init steps, marks the context as retry and
 * loads the retry transaction. All rows then form one batch that is written under that
 * transaction's info.
 */
package com.calnotor.job.component.handle;

import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.spi.BatchTransManage;

import java.util.Map;

/**
 * 重试任务处理器
 **/
public class RetryJobHandle extends BaseJobHandle {

	@Override
	public void onJobStart(JobContext context) {
	
		init(context);
	
		// 传入重试标识
		context.setRetry(true);
		// 获取重试批次信息
		getRetryTrans(context);

		context.debug("doStart--->");
	}
	
	public void getRetryTrans(JobContext context) {

		JobConfigBean jobConfig = context.getJobConfig();
	
		BatchTransManage transManage = getTransManager(jobConfig);
		JobTrans trans = transManage.getRetryTrans(jobConfig);
		trans.setRetry(true);
		context.setStartTransInfo(trans);
		
		//将重试批次记录的参数合并到inputData
		Map<String,Object> retryParam = JSONUtil.parseObj(trans.getInputDataParam());
		// Parameters stored with the retry record are parsed as JSON and override inputData keys
		// of the same name before input runs.
		jobConfig.getInputData().putAll(retryParam);

	}

	
	@Override
	public boolean canNext(BatchContext batchContext) {
		
		
		JobContext jobContext = batchContext.getJobContext();
		// Ignores batchNum: it returns true only after input has completed, so the final flush in
		// onInputComplete writes the whole batch.
		if (jobContext.isInputCompleted()) {
			return true;
		}
		return false;
	}

	@Override
	public void next(BatchContext batchContext) throws InterruptedException {
		// 执行写操作
		 //当重试JOB时，使用重试批次的批号信息; set before the write-ahead log, which skips a retried batch
		batchContext.setTransInfo(batchContext.getJobContext().getStartTransInfo());
		super.next(batchContext);
	}

}
