package com.calnotor.job.spi;

import com.calnotor.job.model.JobContext;

import java.util.Map;

/***
 * 作业生命周期
 */
public interface JobHandle {
	/**
	 * 作业执行前调用
	 * 
	 * @param ctx
	 */
	void onJobStart(JobContext ctx);

	/**
	 * Called after the job finishes, paired with onJobStart.
	 */
	public void onJobComplete(JobContext ctx);

	/**
	 * 作业 输入 过程
	 * 
	 * @param ctx
	 */
	void doInput(JobContext ctx) throws InterruptedException;

	public default void onInputSucceed(JobContext ctx) {
		ctx.debug("onInputSucceed--->");
	}

	/**
	 * The default failure hook only logs through the context.
	 */
	public default void onInputFailed(Throwable t, JobContext ctx) {
		ctx.error(t, "onInputFailed--->[{0}]");
	}

	/**
	 * Override this to flush work buffered row by row once input finishes.
	 */
	public default void onInputComplete(JobContext ctx) throws InterruptedException {
		ctx.debug("onInputComplete--->");
	}

	/**
	 * 作业 输入行处理 过程
	 * 
	 * @param ctx
	 * @param row
	 */
	void inputRowHandle(JobContext ctx, Map<String, Object> row) throws InterruptedException;
}
