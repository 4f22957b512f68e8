/*
 * Parses the retry handler's parameter string as a JSON object, maps it onto a retry request and
 * hands that request to the injected retry executor. The executor's business result is then turned
 * into an XXL-JOB return value by copying its code and, when present, its content.
 */
package com.calnotor.job.adapter.xxljob.component;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.RetryExecutor;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

@JobHandler(value = "jobRetryHandler")
public class XXLRetryJob extends IJobHandler {
    public RetryExecutor executor;

    public XXLRetryJob(RetryExecutor executor,
                       JobConfigSrv configSrv) {
        this.executor = executor;
    }

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        JSONObject jsonParam = JSONUtil.parseObj(param);
        RetryExecutor.RetryVo retryVo = JSONUtil.toBean(jsonParam, RetryExecutor.RetryVo.class);
        // A lowercase jobname key is read explicitly and, when present, replaces whatever job name
        // the bean mapping produced.
        if(jsonParam.containsKey("jobname")){
            retryVo.setJobName(jsonParam.getStr("jobname"));
        }
        ReturnBiz<String> rtn = executor.retry(retryVo);
        return wrapperReturn(rtn);
    }


    /**
     * The content's string form is set only when it is non-null; otherwise the return value keeps
     * its default content.
     */
    public ReturnT<String> wrapperReturn(ReturnBiz<String> rtn) {
        ReturnT<String> xxlRtn = new ReturnT<>();
        xxlRtn.setCode(rtn.getCode());
        if(rtn.getContent() != null) {
            xxlRtn.setContent(rtn.getContent().toString());
        }
        return xxlRtn;
    }
}
