package com.calnotor.job.spi;

import com.calnotor.job.model.BatchContext;

/***
 * 各个组件调用后 上下文对象的处理
 */
public interface StepStatusHandle {
	/***
	 * 成功之后 回调
	 * 
	 * @param ctx
	 */
	void onSuccess(BatchContext ctx);

	/**
	 * 失败的时候回调
	 * 
	 * @param ctx
	 */
	void onFail(BatchContext ctx);
}
