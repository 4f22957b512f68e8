/*
 * Runs one job context through its handle and turns the outcome into a ReturnBiz result. A call
 * with a raw parameter string first builds a context and attaches sharding data. The context-only
 * call then resolves a handle. The three-argument call does the work: it logs the parameter
 * definitions, sets the handle on the context, calls start, input and complete in that order, and
 * logs the messages the context collected. Subclasses reuse these steps for each slice.
 */
package com.calnotor.job.component;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;

import com.calnotor.common.config.SysParameterDefinition;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.model.ShardingInfo;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.text.MessageFormat;
import java.util.List;

/**
 * 任务执行器(不包括分片,分片由其它Executor控制)
 */

public class BaseExecutor implements JobExecutor {

    /**
     * Set by at most one constructor, together with jobHandleName; with the one-argument
     * constructor both stay null, so the handle then has to come from the context.
     */
    JobConfigSrv jobConfigSrv;
    JobHandle jobHandle;
    String jobHandleName;

    public BaseExecutor(JobConfigSrv jobConfigSrv) {
        this.jobConfigSrv = jobConfigSrv;
    }

    public BaseExecutor(JobConfigSrv jobConfigSrv, JobHandle jobHandle) {
        this.jobConfigSrv = jobConfigSrv;
        this.jobHandle = jobHandle;
    }

    public BaseExecutor(JobConfigSrv jobConfigSrv, String jobHandleName) {
        this.jobConfigSrv = jobConfigSrv;
        this.jobHandleName = jobHandleName;
    }

    /**
     * Logs the key, description and default value of every given definition between two separator
     * lines; the output is for diagnosis only and does not affect the result.
     */
    private void printParam(SysParameterDefinition[] param) {
        String temp = "参数名[{0}] 说明[{1}] 默认值[{2}] ";
        FutureJobLog.info("---------------------<参数说明>-----------------------");
        for (SysParameterDefinition p : param) {
            String msg = MessageFormat.format(temp, p.getKey(), p.getDesc(), p.getDefaultVal());
            FutureJobLog.info(msg);
        }
        FutureJobLog.info("---------------------<参数说明>-----------------------");
    }

    @Override
    public ReturnBiz<String> execute(String param, ShardingInfo shardingInfo) {
        // Sharding info is attached to the newly built context before execution; a null
        // shardingInfo is passed on as it is.
        JobContext context = jobConfigSrv.createContext(param);
        context.setShardingInfo(shardingInfo);
        return execute(context);
    }
    @Override
    public ReturnBiz<String> execute(JobContext context) {

        JobHandle jobHandle = getJobHandle(context);
        return execute(context, jobHandle);
    }

    /**
     * A handle already on the context always wins. Otherwise a handle or handle name given to the
     * constructor stays fixed, and a name taken from the context is looked up for each context.
     */
    protected JobHandle getJobHandle(JobContext context) {
        if (context.getHandle() != null) {
            return context.getHandle();
        }

        if (jobHandle == null) {
            // A name given to the constructor takes priority over the context's name.
            String jobHandleName = StrUtil.isEmpty(this.jobHandleName) ? context.getJobHandleName() : this.jobHandleName;
            if (StrUtil.isEmpty(jobHandleName)) {
                SysExceptionEnum.PARAM_ERROR.throwThisException("构建JobHandle", "jobHandleName", "不能为空");
            }
            // The name is resolved as a Spring bean of type JobHandle on every call, so a name
            // supplied by the context can pick a different bean each time.
            return SpringUtil.getBean(jobHandleName, JobHandle.class);
        }
        return this.jobHandle;
    }

    /**
     * A null message list is skipped; each entry is logged with a printLog--> prefix.
     */
    protected void printLog(JobContext context) {
        List<String> msgList = context.getLogMsg();
        if (msgList != null) {
            for (String msg : msgList) {
                FutureJobLog.log("printLog-->"+msg);
            }
        }
    }
    @Override
    public  ReturnBiz<String> execute(JobContext context, JobHandle jobHandle) {

        printParam(PropertiesJob.SYS_CONFIG.values());

        boolean succeed = true;
        String msg = "";
        // The handle is stored on the context before start and input are called; the jobHandle
        // parameter itself is not used again below.
        context.setHandle(jobHandle);

        context.start();

        try {
            // 执行具体任务
            context.input();

        } catch (Throwable e) {
            // A throwable from input is logged and recorded here but not rethrown, so printLog and
            // complete still run and the caller gets a ReturnBiz instead of the exception.
            succeed = false;
            FutureJobLog.error(e.getMessage());
        }
        printLog(context);
        context.complete();
        msg = msg + context.getInfo();

        if (!context.isSuccess()) {
            msg = msg + " 最后错误信息:" + context.getLastErrorMsg();
        }
        FutureJobLog.log(msg);
        // Success needs both no thrown error and a successful context; if either fails, the result
        // is code 500 with the same message. On success an empty message is replaced by a fixed
        // success text.
        if (succeed && context.isSuccess()) {
            if (StrUtil.isEmpty(msg)) {
                msg = "执行成功";
            }
            return new ReturnBiz<>(msg);
        } else {
            return new ReturnBiz<>(500, msg);
        }

    }

}
