/*
 * Drives one batch job from start to finish. onJobStart runs init, an optional check bean, an
 * optional init SQL or init bean, and then loads the last transaction record. doInput runs the
 * configured Input, or an EmptyInput if none is set. inputRowHandle adds each row to the context's
 * current batch and hands the batch to next once canNext allows. next writes the write-ahead log,
 * queues the batch key and calls doNext, which calls output; output wraps the Output bean in
 * startTrans/endTrans and always polls the queue. When input ends, the remaining batch is flushed
 * and the thread waits for completion.
 */
package com.calnotor.job.component.handle;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.extra.spring.SpringUtil;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.component.handle.input.EmptyInput;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.spi.BatchTransManage;
import com.calnotor.job.spi.Input;
import com.calnotor.job.spi.JobComplete;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.spi.Output;
import com.calnotor.job.utils.DbUtils;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.List;
import java.util.Map;

/**
 * 基础任务执行
 **/
public class BaseJobHandle implements JobHandle {

	/**
	 * Empty hook that onJobStart calls first. It is synchronized so that overrides, such as pool
	 * creation in BatchJobHandle, run one at a time per handle instance.
	 */
	synchronized void init(JobContext context)
	{
		
	}
	
	/**
	 * The check runs before init, so a failed check throws and no init SQL or init bean runs.
	 */
	@Override
	public void onJobStart(JobContext context) {
		//初始化
		init(context);
		
		//任务执行前检查
		preCheck(context);

		//任务初始化
		preInitJob(context);
		
		//获取最后一批次批号信息
		getLastTransData(context);

		context.debug("doStart--->");
	}
	
	/**
	 * 获取最后一批次批号信息
	 * 
	 * @param context
	 */
	public void getLastTransData(JobContext context) {

		JobConfigBean jobConfig = context.getJobConfig();
		
		// transMode is kept as a string, so parseInt throws on a blank or non-numeric value. For
		// the two skipped modes the start transaction info is left unset.
		int transMode = Integer.parseInt(jobConfig.getTransMode());
		// 提交模式为99、98的不需要处理
		if (transMode == PropertiesJob.trans_mode.no_transitional || transMode == PropertiesJob.trans_mode.only_op_log) {
			return;
		}

		// The manager bean is looked up by its configured name on every call.
		BatchTransManage transManage = getTransManager(jobConfig);
		JobTrans trans = transManage.getLastTrans(jobConfig);
	
		context.setStartTransInfo(trans);
	}
	
	@Override
	public void onJobComplete(JobContext context) {
		context.debug("onComplete--->");
		
		JobConfigBean jobConfig = context.getJobConfig();
		// onComplete 执行完成任务后执行的程序
		String onCompleteBeanName = jobConfig.getConfigByKey("onComplete");
		if (StrUtil.isNotBlank(onCompleteBeanName)) {
			JobComplete complete = SpringUtil.getBean(onCompleteBeanName, JobComplete.class);
			complete.onComplete(context);
		}
	}

	@Override
	public void onInputComplete( JobContext context) throws InterruptedException {
		context.debug( "onInputComplete--->");
		BatchContext batchContext = context.getCurBatch();
		
		// Swapping first detaches the finished batch. The last batch is flushed here even when it
		// is below batchNum, because next only skips batches with no data.
		context.switchToNextBatch();
		next(batchContext);
		
		// 等待输出完成
		waitForOutputComplete(context);
	}

	/**
	 * Prints buffered logs every second and checks isComplete only after each pause, so it always
	 * runs at least one pass. On interrupt it restores the flag and returns without calling
	 * waitQueue.
	 */
	private void waitForOutputComplete( JobContext context) {

		context.debug( "waitForOutput--->");
		
		do {
			printLog(context);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				FutureJobLog.log("任务终止-->printLog-->InterruptedException");
				Thread.currentThread().interrupt();
				return;
			}
		} while (!context.isComplete());

		try {
			context.waitQueue();
		} catch (InterruptedException e) {
			e.printStackTrace();
			FutureJobLog.log("任务终止-->waitQueue-->InterruptedException");
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A test function takes priority. A blank readObjName returns null, so doInput falls back to
	 * EmptyInput. A failed lookup or a null bean throws BEAN_NOT_DEFINE.
	 */
	public Input getInput(JobContext context) {
		// 测试时预定义的函数
		if (context.getInputFunc != null) {
			return context.getInputFunc.apply(context);
		}

		String input = context.getJobConfig().getReadObjName();
		if (StrUtil.isEmpty(input)) {
			return null;
		}
		Input rtn = null;
		try {
			rtn = SpringUtil.getBean(input, Input.class);
		} catch (Throwable th) {
			SysExceptionEnum.BEAN_NOT_DEFINE.throwError(th, input);
		}
		if (rtn == null) {
			SysExceptionEnum.BEAN_NOT_DEFINE.throwThisException(input);
		}
		return rtn;
	}

	public Output getOutput(JobContext context) {
		// 测试时预定义的函数
		if (context.getOutputFunc != null) {
			return context.getOutputFunc.apply(context);
		}

		// Unlike getInput there is no blank check here; the name goes straight to the bean lookup.
		String output = context.getJobConfig().getWriterObjname();
		Output rtn = null;
		try {
			rtn = SpringUtil.getBean(output, Output.class);
		} catch (Throwable th) {
			SysExceptionEnum.BEAN_NOT_DEFINE.throwError(th, output);
		}
		if (rtn == null) {
			SysExceptionEnum.BEAN_NOT_DEFINE.throwThisException(output);
		}
		return rtn;
	}

	private final EmptyInput emptyInput = new EmptyInput();

	@Override
	public void doInput(JobContext context) throws InterruptedException {
		try {
			Input input = getInput(context);
			if (input == null) {
				// 没有定义input节点时，使用一个空的input以触发output
				input = emptyInput;
			}

			input.handle(context);

			context.inputSucceed();
		} catch (Throwable th) {
			// An input failure is recorded on the context rather than thrown. The finally block
			// then runs the last flush and the wait whether input succeeded or failed.
			context.inputFailed(th);
		} finally {
			context.inputComplete();
			// 触发onInputComplete回调
			onInputComplete(context);
		}
	}

	/**
	 * 是否能执行next操作
	 * 
	 * @param batchContext
	 */
	public boolean canNext(BatchContext batchContext) {
		JobContext jobContext = batchContext.getJobContext();
		long batchNum = jobContext.getJobConfig().getBatchNum();
		// Example with batchNum 500: 499 rows gives false and 500 gives true. After input has
		// completed, every row returns true.
		return (batchContext.getDataCount() >= batchNum) || jobContext.isInputCompleted();
	}

	protected Db getTransDb(JobConfigBean jobConfig) {

		// Only consistency mode uses the job's own transDb; every other mode uses the system
		// default trans DB.
		if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
			String dbName = jobConfig.getTransDb();

			return DbFactory.getDb(dbName);
		}

		String dbName = PropertiesJob.SYS_CONFIG.default_trans_db.getVal(0L);

		return DbFactory.getDb(dbName);
	}

   
	/**
	 * 当需要异步执行写操作时
	 * 
	 * @param batchContext
	 * @throws InterruptedException
	 */
	public void next(BatchContext batchContext) throws InterruptedException {

		String logMsg = batchContext.getBatchKey() + ".next-->";
		
		JobContext context = batchContext.getJobContext();
		// 当前批次无任何数据，直接返回，不执行保存操作
		if (batchContext.getDataCount() == 0) {
			context.info("{0} 批次没有数据，直接返回，不执行保存", logMsg);
			return;
		}
		// 如果存在错误，直接退出, 除第一次执行,肯定没有错误
		if (context.hasException()) {
			context.info("{0} context存在错误,直接退出[{1}]", logMsg, context.getLastErrorMsg());
			
			SysExceptionEnum.NOT_ALLOW.throwThisException(batchContext.getBatchKey());
			
		}
        
		// The write-ahead log is written before the key is queued and before output. The offer is
		// later matched by the poll in output's finally block.
		getTransManager(context.getJobConfig()).writeAheadLog(batchContext);

		context.offerToQueue(batchContext.getBatchKey());	
        
		doNext(batchContext);
	}
	
	/**
	 * Runs output on the caller's thread; BatchJobHandle overrides this to run it on a pool.
	 */
	public void doNext(BatchContext batchContext)
	{
		output(batchContext);
	}
	
	/**
	 * 每行数据处理
	 *
	 * @param context
	 * @param data
	 */
	public void doProcess(JobContext context, Map<String, Object> data) {
		
	}

	public BatchTransManage getTransManager(JobConfigBean jobConfig) {
		return SpringUtil.getBean(jobConfig.getTransManager(), BatchTransManage.class);
	}

	/**
	 * 批次开始
	 * 
	 * @param batchContext
	 */
	public void startTrans(BatchContext batchContext) {
		batchContext.getJobContext().debug("startTrans--->");
		
		JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
		BatchTransManage transManage = getTransManager(jobConfig);
		transManage.startTrans(batchContext);
	}

	/**
	 * 批次结束
	 * 
	 * @param batchContext
	 */
	public void endTrans(BatchContext batchContext) {
		batchContext.getJobContext().debug("endTrans--->");
		
		JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
	
		BatchTransManage transManage = getTransManager(jobConfig);
		transManage.endTrans(batchContext);
	}

	/**
	 * 保存逻辑代码手工提交模式用
	 * 
	 * @param batchContext
	 */
	public void doOutput(BatchContext batchContext) {
	
		
		batchContext.startToSink();

		// A failure in startTrans or outputHandle goes to batchContext.failed and is not thrown.
		// endTrans always runs afterwards.
		try {
			// 启动事务
			startTrans(batchContext);
			// 执行输出
			outputHandle(batchContext);
			// 提交事务
			batchContext.succeed();
		} catch (Throwable th) {
			// 回滚事务
			
			batchContext.failed(th);
		    
		} finally {
			// 结束事务
			
			endTrans(batchContext);
		}
	}

	public void outputHandle(BatchContext batchContext) {
		
		getOutput(batchContext.getJobContext()).handle(batchContext);
	}

	/**
	 * 保存逻辑入口代码
	 * 
	 * @param batchContext
	 */
	public void output(BatchContext batchContext) {
        JobContext context = batchContext.getJobContext();
		// An error records the exception status, which makes next refuse later batches, and is
		// logged and rethrown. The queue is polled either way.
		try {
			doOutput(batchContext);
		} catch (Throwable th) {
			
			context.setExceptionStatus(th);
			context.error(th, batchContext.getBatchKey() + "-->执行 output 发生错误");
			throw th;
		} finally {
			context.pollFromQueue();
		}
	}

	@Override
	public void inputRowHandle(JobContext context, Map<String, Object> data) throws InterruptedException {
		// 传入数据为空时只记录日志
		if (data == null) {
			// A null row is logged only; it is not processed and not added to the batch.
			context.info("inputRowHandle---> 传入数据为空");
			return;
		}

		// 开始处理数据行
		doProcess(context, data);

		BatchContext batchContext = context.getCurBatch();
		// The row is added before the check, so the row that reaches batchNum belongs to the batch
		// being flushed.
		batchContext.addData(data);

		// 如果存在批次满足条件，执行写操作
		if (canNext(batchContext)) {
			// Swapping before next sends later rows to a fresh batch.
			context.switchToNextBatch();
			next(batchContext);
		}

		// 打印日志信息
		printLog(context);
	}

	protected void printLog(JobContext context) {

		List<String> msgList = context.getLogMsg();

		if (msgList != null) {
			for (String msg : msgList) {
				FutureJobLog.log("printLog-->" + msg);
			}
			// The list is cleared in place after printing, so the same messages are not printed
			// twice.
			msgList.clear();
		}
	}
	
	
	public void preInitJob(JobContext context)
	{
		context.debug("JOB初始化开始---->>>>>");
	
		//扩展入口，执行sql进行处理
		if(context.getJobConfig().getInputData().get("initJob") == null)
		{
			//如果未配置执行脚本，直接跳出
			if(StrUtil.isBlank(context.getJobConfig().getInitDb()) || StrUtil.isBlank(context.getJobConfig().getInitSqlstr()))
			{
				 context.debug("未配置initDb和initSql参数,JOB无需初始化直接执行---->>>>>");	
				 return;
			}
		   
		    //兼容模式，直接判断是否配置了相关sql
		    if(StrUtil.isNotBlank(context.getJobConfig().getInitSqlstr())
		    		&& StrUtil.isNotBlank(context.getJobConfig().getInitDb()))
		    {
		       try
		    	{
		    		DbUtils.execute(DbFactory.getDb(context.getJobConfig().getInitDb()), context.getJobConfig().getInitSqlstr(), context);
		    		context.debug("兼容模式JOB初始化结束---->>>>>");			
		    	}
		    	catch(Exception th)
		    	{
			
					context.setExceptionStatus(th);
					context.error(th, "执行init任务初始化出现错误");
		    	}
		    }
		}
		else 
		{
			//由指定的bean执行初始化
			String beanName = context.getJobConfig().getConfigByKey("initJob");
			// If the initJob key is present but its value is blank, no init runs at all.
			if(StrUtil.isBlank(beanName))
			{
				return;
			}
			InitJobHandle  jobHandle = SpringUtil.getBean(beanName,InitJobHandle.class);
			jobHandle.preInitJob(context);
		}
	}
	
	public void preCheck(JobContext context)
	{
		//是否执行校验
		if(context.getJobConfig().getInputData().get("onCheckTag") != null)
		{
			// The onCheckTag value is cast to String and used as the bean name. A false result
			// throws NOT_ALLOW with the job name.
			String beanName = (String)context.getJobConfig().getInputData().get("onCheckTag");
			OnCheckHandle  jobHandle = SpringUtil.getBean(beanName,OnCheckHandle.class);
			if(!jobHandle.onCheck(context))
			{
				context.debug("JOB当前不允许执行---->>>>>");
				 SysExceptionEnum.NOT_ALLOW.throwThisException(context.getJobConfig().getJobName());
			}
			context.debug("JOB检查通过---->>>>>");	
		}		
	}
}
