package com.calnotor.job.spi;

import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;

public interface RetryExecutor {
	/***
	 * 重试任务
	 * 
	 * @param retryVo
	 */
	ReturnBiz<String> retry(RetryVo retryVo);

	/**
	 * 重试任务(某次调度任务 并 非最后一个结束批次号）
	 * 
	 * @param entId
	 * @param jobName
	 * @return
	 */
	ReturnBiz<String> retry(long entId, String jobName);

	/**
	 * 重试任务(某次调度任务 并 指定jobCode）
	 * 
	 * @param entId
	 * @param jobName
	 * @return
	 */
	ReturnBiz<String> retry(long entId, String jobName, String jobCode);

	/**
	 * Retries the one batch transId of the job.
	 */
	ReturnBiz<String> retry(long entId, String jobName, long transId);

	ReturnBiz<String> retry(JobContext ctx);

	/**
	 * Holds the parameters of a retry; the long fields default to 0 when they are not set.
	 */
	public static class RetryVo {
		long endId;
		String jobName;
		String jobCode;
		long transId;
		public long getEndId() {
			return endId;
		}
		public void setEndId(long endId) {
			this.endId = endId;
		}
		public String getJobName() {
			return jobName;
		}
		public void setJobName(String jobName) {
			this.jobName = jobName;
		}
		public String getJobCode() {
			return jobCode;
		}
		public void setJobCode(String jobCode) {
			this.jobCode = jobCode;
		}
		public long getTransId() {
			return transId;
		}
		public void setTransId(long transId) {
			this.transId = transId;
		}

	}

}
