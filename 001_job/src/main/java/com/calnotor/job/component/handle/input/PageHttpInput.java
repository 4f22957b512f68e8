/*
 * Pages through a remote HTTP endpoint by adding page_size and page_no to the JSON request body
 * and posting once per page. It reuses HttpInput for the URL, body, request and row handling.
 * Paging stops on null data or on a page with fewer rows than the page size.
 */
package com.calnotor.job.component.handle.input;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.http.HttpResultEntityBase;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

/**
 * 分页读取模式
 */
public class PageHttpInput extends HttpInput {

    /**
     * Fixed at 10000 rows per page; a subclass can override it.
     */
    protected int getPageSize(JobConfigBean jobConfig) {
        return 10000;
    }

    protected String getResponseResultKey(JobConfigBean jobConfig) {
        return jobConfig.getReadParaByKey("response_result_key");
    }

    /**
     * Takes an array as it is, or from an object reads the array stored under the
     * response_result_key setting. Null gives null, and any other type raises NOT_SUPPORT.
     */
    protected JSONArray getArrayResult(JobConfigBean jobConfig, Object data) {
        if (null == data) {
            return null;
        } else if (data instanceof JSONArray) {
            return (JSONArray)data;
        } else if (data instanceof JSONObject) {
            JSONObject jsonData = (JSONObject)data;
            String resultKey = getResponseResultKey(jobConfig);

            return jsonData.getJSONArray(resultKey);
        } else {
            SysExceptionEnum.NOT_SUPPORT.throwThisException(
                "从返回结果中得到数组结果集", data.toString());
            return null;
        }
    }

    @Override
    public void handle(JobContext context) {
        JobConfigBean jobConfig = context.getJobConfig();

        // 先获取URL
        String url = getUrl(context);

        // 获取POST参数数据，从 request_param 或 readSqlstr参数读取
        String param = getPostParam(context);

        // The body must parse as a JSON object, because the paging keys are put into it.
        JSONObject paraJson = JSONObject.parseObject(param);
        int page_size = getPageSize(jobConfig);
        paraJson.put("page_size", page_size);

        int page_no = 1;

        do {
            paraJson.put("page_no", page_no);

            String msg = "[" + url + "]--->远程查询数据第[" + page_no + "]页--->";

            // 远程拉取数据
            HttpResultEntityBase result = getData(context, url, paraJson.toJSONString());
            // A result that is not successful is raised as in HttpInput.handle.
            if (!result.isSuccess()) {
                SysExceptionEnum.HTTP_RESULT_EXCEPTION.throwThisException(url, "返回值不正确", result.getRemoteReturnCode());
            }
            Object data = result.getData();

            if (data == null) {
                FutureJobLog.log(msg + "结束:返回结果为空");
                break;
            }

            int rowCount = handleResponse(context, result);

            // Example: 25000 rows come back as pages of 10000, 10000 and 5000, so the loop stops
            // after page 3. With exactly 20000 rows, page 3 is still requested and ends the loop
            // by returning fewer rows or null data. A single JSONObject counts as one row, so it
            // ends paging too.
            if (rowCount < page_size) {
                break;
            }

            page_no++;
        } while (true);
    }
}
