/*
 * Tracks one run of a job: its generated id, configuration, status, counters, log buffer and
 * current output batch, and forwards lifecycle steps to a JobHandle. A run goes through start,
 * input (with handleRow for each row, then inputSucceed or inputFailed) and complete; setStatus
 * only lets the status grow, so late or out-of-order status calls are logged and ignored.
 * offerToQueue and pollFromQueue add and remove batch keys in a bounded queue, and waitQueue and
 * checkIsComplete use its size to judge whether saving is finished. A context with a superContext
 * sends all its logging to that parent.
 */
package com.calnotor.job.model;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.calnotor.common.utils.MessageFormatUtils;
import com.calnotor.common.utils.UniqueUtils;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.component.handle.complete.SqlOnComplete;
import com.calnotor.job.spi.Input;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.spi.Output;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.TransformBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobContext {
    String jobId;
    JobConfigBean jobConfig;

    ShardingInfo shardingInfo;
    JobTrans startTransInfo;
    BatchContext curBatch;
    JobHandle handle;

    SqlOnComplete postJobHandle;
    /**
     * Set by setExceptionStatus and never cleared here; waitQueue stops waiting as soon as it is
     * true.
     */
    AtomicBoolean hasException = new AtomicBoolean(false);
    String lastErrorMsg = "";
    /**
     * Only raised, never lowered, by setStatus; its scale is PropertiesJob.JOB_STATUS.
     */
    int status = 0;

    /**
     * Counts rows whose handler returned; zero once input has succeeded means no rows were read.
     */
    int readNum;
    boolean retry = false;

    AtomicInteger procNum = new AtomicInteger();
    AtomicInteger sucNum = new AtomicInteger();
    AtomicInteger errNum = new AtomicInteger();

    /**
     * Holds at most 5000 messages between calls to getLogMsg, which empties it.
     */
    private ArrayBlockingQueue<String> logMsg = new ArrayBlockingQueue<String>(5000);

    // 保存批次队列
    private ArrayBlockingQueue<String> queue = null;

    public Function<JobContext, Input> getInputFunc = null;
    public Function<JobContext, Output> getOutputFunc = null;

    JobContext superContext;

    /**
     * Creates a unique job id and sizes the batch queue from the config's save capacity, so
     * jobConfig must be assigned before init runs.
     */
    public JobContext(JobConfigBean jobConfig) {
        this.jobConfig = jobConfig;
        this.jobId = String.valueOf(UniqueUtils.genPhKey());
        init();
    }

    PipelineTransform transform = null;

    public PipelineTransform getTransform() {
        if (transform == null) {
            // Built on first request from this context and reused afterwards.
            transform = TransformBuilder.build(this);
        }
        return transform;
    }


    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }


    public JobHandle getHandle() {
        return handle;
    }

    public void setHandle(JobHandle handle) {
        this.handle = handle;
    }

    /**
     * Stores only the completion handler; jobConfig, jobId and the batch queue stay null with this
     * constructor.
     */
    public JobContext(SqlOnComplete postJobHandle) {
        this.postJobHandle = postJobHandle;
    }

    public ShardingInfo getShardingInfo() {
        return shardingInfo;
    }

    public void setShardingInfo(ShardingInfo shardingInfo) {
        this.shardingInfo = shardingInfo;
    }

    private void init() {
        queue = new ArrayBlockingQueue<>(this.jobConfig.getSaveCapacity());
    }

    public JobConfigBean getJobConfig() {
        return this.jobConfig;
    }

    public String getLogId() {
        // e.g. job name "sync" and id 123 give "sync-123".
        return jobConfig.getJobName() + "-" + getJobId();
    }


    public JobTrans getStartTransInfo() {
        return startTransInfo;
    }

    public void setStartTransInfo(JobTrans startTransInfo) {
        this.startTransInfo = startTransInfo;
    }

    public JobContext getSuperContext() {
        return superContext;
    }

    public void setSuperContext(JobContext superContext) {
        this.superContext = superContext;
    }

    public void offerToQueue(String key) throws InterruptedException {
        // Blocks up to 60 seconds for room in the queue, whose capacity is the save capacity; on
        // timeout it throws a RuntimeException carrying the key rather than dropping it.
        boolean ok = queue.offer(key, 60L, TimeUnit.SECONDS);
        if (ok == false) {
            throw new RuntimeException("\u7b49\u5f85\u4fdd\u5b58\u8d85\u65f6:" + key);
        }
    }

    public void pollFromQueue() {
        // Removes the oldest key, not a particular one, and does nothing on an empty queue; only
        // the count matters to waitQueue and checkIsComplete.
        queue.poll();
    }

    public void waitQueue() throws InterruptedException {
        boolean complete = false;
        // Allows 60 one-second waits, roughly a minute, after which it returns without throwing
        // even if batches remain.
        int totWait = 60;
        do {
            //如果发生了异常 不再等待
            if (this.hasException()) {
                FutureJobLog.log("\u53d1\u751f\u9519\u8bef,\u76f4\u63a5\u9000\u51fa");
                complete = true;
                return;
            }
            // Example: 3 keys stay queued, so it logs and sleeps 60 times, totWait reaches 0 and
            // the loop ends with 3 still queued.
            int s = queue.size();
            if (s == 0) {
                complete = true;
            } else {
                int sec = 1;
                FutureJobLog.log("\u8fd8\u6709[{}]\u6279\u6570\u636e\u672a\u4fdd\u5b58,\u7b49\u5f85[{}]\u79d2", s, sec);
                Thread.sleep(sec * 1000);
                totWait--;
            }
            if (totWait <= 0) {
                complete = true;
            }
        } while (complete == false);
    }


    public int getSucNum() {
        return sucNum.get();
    }

    public int getErrNum() {
        return errNum.get();
    }

    public boolean hasException() {
        return hasException.get();
    }

    public void addSucNum(int num) {
        sucNum.addAndGet(num);
    }

    public void addErrNum(int num) {
        errNum.addAndGet(num);
    }

    public String getJobId() {
        return this.jobId;
    }

    public BatchContext getCurBatch() {
        if (curBatch == null) {
            initBatchContext();
        }
        return this.curBatch;
    }

    public void setCurBatch(BatchContext curBatch) {
        this.curBatch = curBatch;
    }


    public String getLastErrorMsg() {
        return lastErrorMsg;
    }

    public void setLastErrorMsg(String lastErrorMsg) {
        this.lastErrorMsg = lastErrorMsg;
    }

    final static Logger logger = LoggerFactory.getLogger(JobContext.class);

    public void log(Throwable th, String appendLogPattern, Object... appendLogArguments) {
        // Child contexts forward to the top of the chain, so all messages of a job tree collect in
        // one buffer and the root's debug setting decides console output.
        if (null != superContext) {
            superContext.log(th, appendLogPattern, appendLogArguments);
            return;
        }
        String msg = MessageFormatUtils.format(appendLogPattern, appendLogArguments);
        if (th != null) {
            // The stack trace is appended after "-->" so one buffer entry carries the whole error.
            msg = msg + "-->" + ExceptionUtil.stacktraceToString(th);
        }
        // 日志队列已满时丢弃该条, 不中断任务
        logMsg.offer(msg);

        // Every message goes to the buffer; the logger also sees it only in debug mode, at info
        // level.
        if (this.jobConfig.isDebug()) {
            logger.info(msg);
        }
    }

    public List<String> getLogMsg() {
        if (null != superContext) {
            return superContext.getLogMsg();
        }
        List<String> rtn = new ArrayList<String>();
        // Draining empties the buffer, so each message is returned once; an empty drain yields
        // null rather than an empty list.
        logMsg.drainTo(rtn);
        if (rtn.size() > 0) {
            return rtn;
        }
        return null;
    }

    public void checkIsComplete() {
        // First case: input finished and no rows were read, so there are no batches to wait for.
        if (this.status >= PropertiesJob.JOB_STATUS.input_success && readNum == 0) {
            setStatus(PropertiesJob.JOB_STATUS.complete);
            return;
        }
        int s = queue.size();
        // Second case: rows were read, input finished and every queued key has been polled; with
        // keys still queued the status is left unchanged.
        if (s == 0 && readNum > 0 && this.status >= PropertiesJob.JOB_STATUS.input_success) {
            setStatus(PropertiesJob.JOB_STATUS.complete);
        }
    }

    public boolean isComplete() {
        // Rechecks only while below complete; since status never drops, a true answer stays true.
        if (this.status < PropertiesJob.JOB_STATUS.complete) {
            checkIsComplete();
        }
        return this.status >= PropertiesJob.JOB_STATUS.complete;

    }

    public boolean isSuccess() {
        // Exact match only: any status above or below success gives false.
        if (this.status == PropertiesJob.JOB_STATUS.success) {
            return true;
        }
        return false;
    }

    public String getInfo() {
        String msg = "\u5df2\u8bfb\u53d6[{0}]\u6761\u6570\u636e ,\u8f6c\u6362\u6761\u6570[{1}], \u5199\u5165\u6210\u529f[{2}],\u5199\u5165\u5931\u8d25[{3}]";
        // Fills the four placeholders in order with readNum, procNum, sucNum and errNum.
        return MessageFormatUtils.format(msg, readNum, procNum.get(), sucNum.get(), errNum.get());
    }

    public void info(String appendLogPattern, Object... appendLogArguments) {
        log(null, appendLogPattern, appendLogArguments);
    }

    public void error(Throwable th, String appendLogPattern, Object... appendLogArguments) {
        log(th, appendLogPattern, appendLogArguments);
    }

    public void debug(String appendLogPattern, Object... appendLogArguments) {
        // The debug check runs before formatting, so debug calls skip message building when debug
        // is off.
        if (this.jobConfig.isDebug()) {
            log(null, appendLogPattern, appendLogArguments);
        }
    }

    public String getJobHandleName() {
        return jobConfig.getJobType();
    }

    public void setStatus(int status) {
        // Status moves forward only: e.g. with current 5, input 3 or 5 leaves 5 and logs the
        // refusal at info level, while input 7 sets 7 and logs at debug.
        if (this.status < status) {
            debug("\u72b6\u6001\u53d8\u66f4-->\u8f93\u5165\u7684\u72b6\u6001[{0}] \u5f53\u524d\u72b6\u6001[{1}]", status, this.status);
            this.status = status;
        } else {
            info("\u72b6\u6001\u53d8\u66f4-->\u8f93\u5165\u7684\u72b6\u6001[{0}]\u6bd4\u5f53\u524d\u72b6\u6001[{1}]\u5c0f,\u4e0d\u6267\u884c", status, this.status);
        }
    }

    public int getStatus() {
        return this.status;
    }


    public void start() {
        // Status is raised on both sides of onJobStart, so if the handler throws, status stays at
        // starting.
        setStatus(PropertiesJob.JOB_STATUS.starting);
        handle.onJobStart(this);
        setStatus(PropertiesJob.JOB_STATUS.started);
    }

    public void complete() {
        // Success is set only after onJobComplete returns; a throwing handler leaves the status
        // unchanged.
        handle.onJobComplete(this);
        setStatus(PropertiesJob.JOB_STATUS.success);
    }

    public void input() throws InterruptedException {
        setStatus(PropertiesJob.JOB_STATUS.inputting);
        handle.doInput(this);
    }

    public void handleRow(Map<String, Object> rowData) throws InterruptedException {
        handle.inputRowHandle(this, rowData);
        // Incremented after the handler returns, so a row whose handler throws is not counted.
        readNum++;
    }

    public void inputSucceed() {
        setStatus(PropertiesJob.JOB_STATUS.input_success);
    }

    public void inputFailed(Throwable th) {
        setStatus(PropertiesJob.JOB_STATUS.input_failed);
        error(th, "\u8bfb\u6570\u636e\u65f6\u53d1\u751f\u9519\u8bef");
        // A read failure fails the job; an error recorded earlier stays the last error.
        if (!hasException()) {
            setExceptionStatus(th);
        }
    }

    public void inputComplete() {
        setStatus(PropertiesJob.JOB_STATUS.input_complete);
    }


    public void setExceptionStatus(Throwable th) {
        // Passes the throwable's message, which may be null.
        this.setExceptionStatus(th.getMessage());
    }

    public void setExceptionStatus(String msg) {
        // The flag and message are set even when setStatus refuses the exception status because
        // the status is already higher, so hasException still reports the error.
        hasException.set(true);
        setStatus(PropertiesJob.JOB_STATUS.exception);
        this.lastErrorMsg = msg;
    }


    public boolean isInputCompleted() {
        if (this.status >= PropertiesJob.JOB_STATUS.input_success) {
            return true;
        }
        return false;
    }

    private synchronized void initBatchContext() {
        // Synchronized with a null recheck so that concurrent first calls of getCurBatch create
        // only one batch.
        if (this.curBatch == null) {
            this.curBatch = new BatchContext(this, "output");
        }
    }

    public void switchToNextBatch() {
        if (curBatch == null) {
            debug("curBatch is null \u4e0d\u80fd\u505a\u6279\u6b21\u5207\u6362");
            return;
        }
        BatchContext batchContext = this.curBatch;
        // The new batch is built from the previous one, which this context then no longer
        // references.
        this.curBatch = new BatchContext(batchContext);
    }

}
