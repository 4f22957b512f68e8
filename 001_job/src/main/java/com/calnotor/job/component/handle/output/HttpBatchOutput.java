/*
 * Posts a whole batch as a single HTTP request. getData builds the request from three settings:
 * writerSqlstr is a JSON row mapping, writerDb a URL template and writerPara a body template. Each
 * row is merged with the batch parameters, mapped, and used to fill placeholders. The mapped rows
 * then replace #item_list in the body. sendData posts the result and returns the body text. The
 * order is getData, sendData, handleResult, then the final debug line.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.core.map.MapUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.calnotor.common.http.HttpTools;
import com.calnotor.job.config.ConfigTools;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.Output;
import com.calnotor.ocp.common.exception.SysExceptionEnum;
import com.ejlchina.okhttps.HttpResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description: http 批量输出
 */
public class HttpBatchOutput implements Output {

    /**
     * Carries the enterprise id used by HttpTools, the resolved URL and the finished body text.
     * toString leaves out entId.
     */
    public static class HttpPara {
        long entId;
        String url;

        String data;

        public HttpPara(long entId, String url, String data) {
            this.entId = entId;
            this.url = url;
            this.data = data;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        public long getEntId() {
            return entId;
        }

        public void setEntId(long entId) {
            this.entId = entId;
        }

        @Override
        public String toString() {
            return "HttpPara{" +
                    "url='" + url + '\'' +
                    ", data='" + data + '\'' +
                    '}';
        }
    }

    @Override
    public void handle(BatchContext context) {
        // 获取参数
        JobContext job = context.getJobContext();
        job.debug("1.开始处理参数->[{0}]", context.getBatchKey());
        // 获取数据
        HttpPara data = this.getData(context);
        job.debug("2.处理参数完毕->[{0}]:[{1}]", context.getBatchKey(), data);

        String result = this.sendData(context, data);

        // Reached only after sendData has returned a non-null body. The default does nothing, so
        // subclasses can override it to inspect the response.
        handleResult(data, result);

        // 发送完成
        job.debug("3.发送数据完毕->[{0}]:[{1}]", context.getBatchKey(), data.getUrl());
    }

    public void handleResult(HttpPara data, String result){

    }

    public String sendData(BatchContext context, HttpPara data) {
        HttpResult result = HttpTools.simplePost(data.getEntId(), data.getUrl(), data.getData());

        // A null body is reported through HTTP_UNKNOWN_EXCEPTION together with the URL before
        // body.toString is called.
        if (null == result.getBody()) {
            SysExceptionEnum.HTTP_UNKNOWN_EXCEPTION.throwThisException(data.getUrl(), "返回结果为空");
        }

        String res = result.getBody().toString();

        context.getJobContext().debug("推送数据[{0}]-[{1}], 返回[{2}]", context.getBatchKey(), data.getUrl(), res);

        return res;
    }

    public HttpPara getData(BatchContext context) {
        List<Map<String, Object>> items = context.getDataContainer();
        JobContext job = context.getJobContext();
        JobConfigBean jobConfig = context.getJobContext().getJobConfig();
        // sql 中得到的是需要转换的行数据
        String rowData = jobConfig.getWriterSqlstr();
        // db 中的值是url
        String url = jobConfig.getWriterDb();
        // para 中的值是推送data数据
        String data = jobConfig.getWriterPara();

        JSONObject itemConfig = JSONUtil.parseObj(rowData);
        List<Map<String, Object>> itemList = new ArrayList<>();
        // Computed once per batch and copied first into every row, so row values win on duplicate
        // keys.
        Map<String, Object> batchParam = context.toBatchParam();
        job.debug("开始处理参数---> 行参数[{0}]", itemConfig);
        // Starts at 0 and takes ent_id from each row that has one. The last such row wins, and the
        // value stays 0 if no row carries it.
        long entId = 0;
        for (Map<String, Object> item : items) {
            // row
            Map<String, Object> row = new HashMap<>();
            // 1.添加上下文信息
            row.putAll(batchParam);
            // 2.添加行信息
            row.putAll(item);
            // 3. 转换
            Map<String, Object> rowItem = ConfigTools.rowMapping(itemConfig, row, true);
            //  4. data、url 赋值
            data = ConfigTools.replace(row, data);
            url = ConfigTools.replace(row, url);
            entId = MapUtil.getLong(row, "ent_id", entId);
            itemList.add(rowItem);
        }

        // For example, the template {"list":#item_list} with two mapped rows becomes
        // {"list":[{...},{...}]}. An empty batch gives [].
        data = data.replace("#item_list", JSONUtil.toJsonStr(itemList));

        return new HttpPara(entId, url, data);
    }

}
