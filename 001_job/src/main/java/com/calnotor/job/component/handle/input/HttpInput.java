/*
 * Pulls rows for a job from a remote HTTP endpoint with one POST request and feeds each result row
 * to the job context. handle builds the URL and body through getUrl and getPostParam. getData
 * posts them and converts the response text through a converter bean chosen by configuration, and
 * handleResponse splits the converted data into rows. Subclasses override getPostParam or handle
 * to change the body or to page through results while reusing these steps.
 */
package com.calnotor.job.component.handle.input;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.common.http.HttpTools;
import com.calnotor.job.config.ConfigTools;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.Input;
import com.calnotor.job.utils.http.HttpResultConvert;
import com.calnotor.job.utils.http.HttpResultEntityBase;
import com.calnotor.ocp.common.exception.SysExceptionEnum;
import com.ejlchina.okhttps.HttpResult;

/*
 * 远程Http接口查询数据
 */
public class HttpInput implements Input {

    /**
     * The readDb setting holds the URL. A blank value is returned untouched; any other value
     * passes through ConfigTools.replace with InputData first and ExtConfig second.
     */
    protected String getUrl(JobContext context) {
        String url = context.getJobConfig().getReadDb();

        if (!StrUtil.isBlank(url)) {
            // 替换一次InputData
            url = ConfigTools.replace(context.getJobConfig().getInputData(), url);

            // 替换一次ExtConfig
            url = ConfigTools.replace(context.getJobConfig().getExtConfig(), url);
        }

        return url;
    }

    /**
     * The body comes from the request_param read parameter and falls back to readSqlstr when that
     * is blank. It then gets the same two replacement passes as the URL.
     */
    protected String getPostParam(JobContext context) {
        String temp = context.getJobConfig().getReadParaByKey("request_param");

        if (StrUtil.isBlank(temp)) {
            temp = context.getJobConfig().getReadSqlstr();
        }

        if (!StrUtil.isBlank(temp)) {
            // 替换一次InputData
            temp = ConfigTools.replace(context.getJobConfig().getInputData(), temp);

            // 替换一次ExtConfig
            temp = ConfigTools.replace(context.getJobConfig().getExtConfig(), temp);
        }

        return temp;
    }

    protected HttpResultEntityBase getData(JobContext context, String url, String param) {
        JobConfigBean jobConfig = context.getJobConfig();

        HttpResult httpResult = HttpTools.simplePost(0L, url, param);
        String response = httpResult.getBody().toString();
        StaticLog.debug("远程Http拉取数据。请求地址:{};参数:{};返回结果:{}", context.getJobConfig().getReadDb(), jobConfig.getReadSqlstr(), response);

        // The converter builds the result object whose isSuccess, getRemoteReturnCode and getData
        // are read by handle and handleResponse.
        HttpResultConvert convert = getHttpResultConvert(jobConfig);

        return convert.builder(context, response);
    }

    public HttpResultConvert getHttpResultConvert(JobConfigBean jobConfig) {
        // Looks up a Spring bean by the result_convert read parameter, defaulting to the bean
        // named defaultHttpResultConvert.
        String objName = jobConfig.getReadParaByKey("result_convert", "defaultHttpResultConvert");

        return SpringUtil.getBean(objName, HttpResultConvert.class);
    }

    @Override
    public void handle(JobContext context) {
        // 先获取URL
        String url = getUrl(context);

        // 获取POST参数数据，从 request_param 或 readSqlstr参数读取
        String param = getPostParam(context);

        // 远程拉取数据
        HttpResultEntityBase result = getData(context, url, param);
        // An unsuccessful result raises HTTP_RESULT_EXCEPTION with the URL and the remote return
        // code, and no rows are handled.
        if (result.isSuccess()) {
            handleResponse(context, result);
        } else {
            SysExceptionEnum.HTTP_RESULT_EXCEPTION.throwThisException(url, "返回值不正确", result.getRemoteReturnCode());
        }
    }

    /**
     * Returns how many rows went to handleRow, which PageHttpInput compares with the page size. A
     * JSONObject counts as one row and a JSONArray as its size. Any other value is parsed from its
     * string form as one JSON object.
     */
    protected int handleResponse(JobContext context, HttpResultEntityBase result) {
        Object data = result.getData();
        try {
            if (data instanceof JSONObject) {
                // 单行结果
                JSONObject dataMap = (JSONObject)data;
                context.handleRow(dataMap);
                return 1;
            } else if (data instanceof JSONArray) {
                JSONArray objects = (JSONArray)data;
                int size = objects.size();
                for (int i = 0; i < size; i++) {
                    JSONObject dataMap = objects.getJSONObject(i);
                    context.handleRow(dataMap);
                }
                return size;
            } else {
                JSONObject dataMap = JSONObject.parseObject(data.toString());
                context.handleRow(dataMap);
                return 1;
            }
        } catch (InterruptedException e) {
            SysExceptionEnum.HTTP_RESULT_EXCEPTION.throwError(e, "返回结果集不正确", data);
        }

        return 0;
    }
}
