/*
 * Re-runs failed job transactions: it finds rows with failed status in the job's transaction table
 * and replays each one through the wrapped JobExecutor with a retry handle. The public retry
 * overloads narrow step by step: from a comma-separated list of job names, to every failed row of
 * one job (optionally filtered by job code), to a single transaction id. All of them end in the
 * private retry, which marks the context as a retry, sets the lazily created retry handle and
 * overwrites the result code from the context's error count. The batch overloads collect each
 * inner result as JSON in the returned message.
 */
package com.calnotor.job.component;

import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.json.JSONUtil;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.component.handle.RetryJobHandle;
import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.spi.RetryExecutor;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * 重试机制
 */
public class BaseRetryExecutor implements RetryExecutor {
    /**
     * Null when the single-argument constructor is used, so a retry through such an instance needs
     * this field assigned first, because the private retry calls executor.execute.
     */
    public JobExecutor executor;
    public JobConfigSrv configSrv;
    /**
     * 重试handle，处理重试逻辑
     */
    public JobHandle retryJobHandle = null;

    public BaseRetryExecutor(@Qualifier("baseExecutor") JobExecutor executor, JobConfigSrv configSrv) {
        this.executor = executor;
        this.configSrv = configSrv;
    }
    public BaseRetryExecutor( JobConfigSrv configSrv) {
        this.configSrv = configSrv;
    }

    /**
     * Creates the shared RetryJobHandle on first use; init checks for null again inside its
     * synchronized block before creating it.
     */
    private JobHandle getRetryHandle() {
        if (retryJobHandle == null) {
            init();
        }
        return retryJobHandle;
    }

    private synchronized void init() {
        if (retryJobHandle == null) {
            retryJobHandle = new RetryJobHandle();
        }
    }

    /**
     * The database is chosen for each job by the transDb name in its config, so jobs can keep
     * their transaction rows in different databases.
     */
    private Db getTransDb(JobConfigBean jobConfig) {
        String dbName = jobConfig.getTransDb();
        return DbFactory.getDb(dbName);
    }
    public List<JobTrans> getRetryTransList(long entId, String jobName, String jobCode) {
        JobConfigBean jobConfig = configSrv.getConfig(entId,jobName);
        Db db = getTransDb(jobConfig);
        // Filters rows by failed status and the configured job name; job_code is added only when a
        // non-blank code is given, so a null or blank code selects every failed row of the job.
        Entity entity = Entity.create(jobConfig.getTransTable()).set("status", PropertiesJob.JOB_STATUS.failed).set("job_name", jobConfig.getJobName());
        if (StrUtil.isBlank(jobCode) == false) {
            entity.set("job_code", jobCode);
        }
        List<JobTrans> transList = null;
        try {
            transList = db.find(entity, JobTrans.class);
        } catch (SQLException th) {
            SysExceptionEnum.SQL_ERROR.throwError(th, "查询重试事物列表:"+jobName);
        }
        return transList;
    }

    @Override
    public ReturnBiz<String> retry(RetryVo retryVo) {
        Assert.notNull(retryVo.getJobName(), "{}不能为空", "job_name");
        // A non-zero transId wins over jobCode, and a blank jobCode falls back to the whole job;
        // for example, transId 0 with jobCode A retries only the failed rows of code A. Every
        // branch passes getEndId as entId.
        if (retryVo.getTransId() != 0) {
            return retry(retryVo.getEndId(), retryVo.getJobName(), retryVo.getTransId());
        } else {
            if (StrUtil.isBlank(retryVo.getJobCode()) == false) {
                return retry(retryVo.getEndId(), retryVo.getJobName(), retryVo.getJobCode());
            } else {
                return retry(retryVo.getEndId(), retryVo.getJobName());
            }
        }
    }

    @Override
    public ReturnBiz<String> retry(long entId, String jobName) {
        Assert.notNull(jobName, "{}不能为空", "jobname");
        // Splitting on commas lets one call retry several jobs, so "a,b" makes two passes; names
        // are not trimmed, so a space after a comma becomes part of the next name.
        String jobs[] = jobName.split(",");
        List<String> msg = new ArrayList<>();
        for(String job:jobs){
            FutureJobLog.info("重试开始："+job);
            // The null literal can only bind to the String jobCode overload, because the other
            // three-argument overload takes a primitive long, so each job retries all of its
            // failed rows.
            ReturnBiz<String> rtn= retry(entId, job, null);
            msg.add(JSONUtil.toJsonStr(rtn));
        }
        // The outer result carries null content, and its message is the JSON array of the per-job
        // results.
        ReturnBiz<String> rtn=new ReturnBiz<>(null);
        rtn.setMsg(JSONUtil.toJsonStr(msg));
        return rtn;
    }

    @Override
    public ReturnBiz<String> retry(long entId, String jobName, String jobCode) {
        List<JobTrans> trans = getRetryTransList(entId,jobName,jobCode);
        FutureJobLog.info("查询到["+trans.size()+"]条需要重试的日志");
        List<String> msg = new ArrayList<>();
        for(JobTrans tran:trans){
            // Each failed row is retried one after another, each on its own fresh context built
            // from its transaction id.
            ReturnBiz<String> rtn = retry(entId, jobName, tran.getTransId());
            msg.add(JSONUtil.toJsonStr(rtn));
        }
        ReturnBiz<String> rtn=new ReturnBiz<>(null);
        rtn.setMsg(JSONUtil.toJsonStr(msg));
        return rtn;
    }

    @Override
    public ReturnBiz<String> retry(long entId, String jobName, long transId) {
        String msg="重试["+jobName+"]-["+transId+"]";

        JobContext context = configSrv.createContextByJobName(entId,jobName);
        // The transaction id is stored on the context's job config, which is where the
        // context-only retry reads it back for its log text.
        context.getJobConfig().setRetryTransId(transId);
        return retry(context, msg);
    }

    @Override
    public ReturnBiz<String> retry(JobContext context) {
        String msg="重试["+context.getJobConfig().getJobName()+"]-["+context.getJobConfig().getRetryTransId()+"]";
        return retry(context, msg);
    }

    private ReturnBiz<String> retry(JobContext context,String msg){
        FutureJobLog.info(msg+"-->开始重试");
        context.setRetry(true);
        // Any handle already on the context is replaced by the retry handle before the executor
        // runs.
        context.setHandle(getRetryHandle());// 重试handle，处理重试逻辑
        // 开始执行任务，查询待重试的数据
        ReturnBiz<String> rtn = executor.execute(context);
        // The code is set from the error count alone and overrides the executor's code: an error
        // count above zero gives 500, and zero gives 200.
        if (context.getErrNum() > 0) {//这里判断失败数量是否大于零  只要大于零就判断为重试失败
            rtn.setCode(500);
            String s= msg+"-->重试失败-->"+context.getLastErrorMsg();
            rtn.setMsg(s);
            FutureJobLog.info(s);
        } else {
            rtn.setCode(200);
            String s= msg+"-->重试成功";
            rtn.setMsg(s);
            FutureJobLog.info(s);

        }
        return rtn;
    }
}
