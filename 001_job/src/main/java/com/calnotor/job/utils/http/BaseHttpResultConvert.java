/*
 * Turns the raw text body of a job's HTTP call into an HttpResultEntityBase. builder sends text
 * that is not JSON to builderStringMsgResult, which marks it as an error and keeps the text as
 * both msg and data. JSON goes to builderJsonResult, which gets the status, message, data and
 * result key names through the protected getters, so a subclass can change where each value is
 * read. The status field then picks returnSuccess or returnError, which a subclass may also
 * override.
 */
package com.calnotor.job.utils.http;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

public class BaseHttpResultConvert implements HttpResultConvert {

    /**
     * The value has the form field|expectedValue. With the default 'returncode|0', a body succeeds
     * when its returncode field reads 0.
     */
    protected String getResponseStatusKey(JobConfigBean jobConfig) {
        return jobConfig.getReadParaByKey(PARAM_KEY.response_status_key, "returncode|0");
    }

    /**
     * No default is passed here. When this key is blank, success keeps the whole data value
     * instead of one entry of it.
     */
    protected String getResponseResultKey(JobConfigBean jobConfig) {
        return jobConfig.getReadParaByKey(PARAM_KEY.response_result_key);
    }

    protected String getResponseMsgKey(JobConfigBean jobConfig) {
        return jobConfig.getReadParaByKey(PARAM_KEY.response_msg_key, "msg");
    }

    protected String getResponseDataKey(JobConfigBean jobConfig) {
        return jobConfig.getReadParaByKey(PARAM_KEY.response_data_key, "data");
    }

    @Override
    public HttpResultEntityBase builder(JobContext context, String response) {
        if (!JSONUtil.isJson(response)) {
            return builderStringMsgResult(context, response);
        }
        return builderJsonResult(context, response);
    }

    private HttpResultEntityBase builderJsonResult(JobContext context, String response) {
        JSONObject jsonResult = JSONObject.parseObject(response);

        String statusKey = getResponseStatusKey(context.getJobConfig());
        if (StrUtil.isBlank(statusKey)) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("http请求返回的状态码未配置");
            return null;
        }

        String dataKey = getResponseDataKey(context.getJobConfig());
        Object data = jsonResult.get(dataKey);

        String[] status = statusKey.split("\\|");
        if (status.length != 2) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("http请求返回的状态码配置不正确[" + statusKey + "]");
        }

        // getString renders a numeric field as text, so a numeric returncode of 0 still matches
        // '0'. A missing field gives null, which never matches and leads to the error path.
        String remoteReturnCode = jsonResult.getString(status[0]);
        String errMsgKey = getResponseMsgKey(context.getJobConfig());

        String resultKey = getResponseResultKey(context.getJobConfig());

        Object result = data;
        // Example: with result key 'list', the body {'returncode':0,'data':{'list':[1,2]}}
        // succeeds with data [1,2]. On the error path the whole data value is kept.
        if (status[1].equalsIgnoreCase(remoteReturnCode)) {
            if (!StrUtil.isBlank(resultKey) && null != data) {
                JSONObject d = (JSONObject) JSONObject.toJSON(data);
                result = d.get(resultKey);
            }
            return returnSuccess(remoteReturnCode, result);
        }
        Object errMsg = jsonResult.get(errMsgKey);
        return returnError(remoteReturnCode, result, errMsg);
    }

    protected HttpResultEntityBase returnSuccess(String remoteReturnCode, Object data) {
        return HttpResultEntityBase.success(remoteReturnCode, data);
    }

    protected HttpResultEntityBase returnError(String remoteReturnCode, Object data, Object errMsg) {
        // A text message is kept as it is; any other message is serialized to JSON.
        return HttpResultEntityBase.error(remoteReturnCode, data, errMsg instanceof String ? (String) errMsg : JSONObject.toJSONString(errMsg));
    }

    protected HttpResultEntityBase builderStringMsgResult(JobContext context, String response) {
        return HttpResultEntityBase.defaultStrMsg(HttpResultEntityBase.RETURN_CODE.error, response);
    }

}
