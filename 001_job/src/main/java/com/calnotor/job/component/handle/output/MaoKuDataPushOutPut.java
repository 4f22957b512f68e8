/*
 * Pushes the batch rows, encrypted, to the endpoint URL held in writerDb. getRequestHeadMap reads
 * appid, iv and key from the JSON in writerPara and AES-encrypts the JSON of the data container.
 * It then builds the headers and carries the encrypted body under reqBody. handle takes that body
 * out, posts it as JSON with the remaining headers, and parses the reply.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.digest.MD5;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.common.http.HttpTools;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.spi.Output;
import com.calnotor.job.utils.AesUtil;
import com.calnotor.ocp.common.exception.SysExceptionEnum;
import com.ejlchina.okhttps.HttpResult;

import java.util.HashMap;
import java.util.Map;

public class MaoKuDataPushOutPut implements Output {

    @Override
    public void handle(BatchContext context) {
        // A null container is rejected before any encryption or header building is attempted.
        if (context.getDataContainer() == null) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("猫酷推送输入为空，请检查输入流程");
            return;
        }

        Map<String, String> reqHeadMap = this.getRequestHeadMap(context);

        String body = reqHeadMap.get("reqBody");
        JobConfigBean jobConfig = context.getJobContext().getJobConfig();
        // reqBody is removed so that only the real headers are passed to HttpTools, while its
        // value becomes the request body.
        reqHeadMap.remove("reqBody");

        Map<String, String> configMap = new HashMap<>();
        configMap.put("bodyType", "json");

        HttpResult httpResult = HttpTools.simplePost(jobConfig.getWriterDb(), body, configMap, reqHeadMap, null);
        StaticLog.info("请求猫酷返回状态码:{};返回内容:{}", httpResult.getStatus(), httpResult.getBody());
        if (httpResult.getBody() == null) {
            StaticLog.info("猫酷推送，猫酷返回空失败...");
            SysExceptionEnum.HTTP_UNKNOWN_EXCEPTION.throwThisException("返回结果为空");
            return;
        }

        String returnMsg = httpResult.getBody().toString();
        context.getJobContext().debug("猫酷推送，单次请求结束:" + returnMsg);

        // The reply must be a JSON object whose values fit a String map. code is compared to the
        // string "200", so a reply with no code also counts as failure.
        HashMap<String, String> pushResult = JSON.parseObject(returnMsg, new TypeReference<HashMap<String, String>>(){});
        if (!"200".equals(pushResult.get("code"))) {
            context.getJobContext().debug("请求猫酷返回状态码:{};返回内容:{}", httpResult.getStatus(), returnMsg);
            context.getJobContext().debug("猫酷推送，猫酷返回失败。");
            SysExceptionEnum.HTTP_UNKNOWN_EXCEPTION.throwThisException(returnMsg);
        }
    }

    public Map<String, String> getRequestHeadMap(BatchContext context) {
        JobConfigBean jobConfig = context.getJobContext().getJobConfig();
        if (StrUtil.isBlank(jobConfig.getWriterPara())) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("加密相关参数未配置");
            return null;
        }

        // writerPara is expected to be a JSON object with the keys appid, iv and key.
        HashMap<String, String> paraMap = JSON.parseObject(jobConfig.getWriterPara(), new TypeReference<HashMap<String, String>>() {});

        String appId = paraMap.get("appid");
        String iv = paraMap.get("iv");
        String key = paraMap.get("key");

        String reqBody = AesUtil.encrypt(JSONObject.toJSONString(context.getDataContainer()), iv, key);

        if (StrUtil.isBlank(appId) || StrUtil.isBlank(iv) || StrUtil.isBlank(key)) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("密钥未配置");
            return null;
        }

        Map<String, String> retHeadMap = new HashMap<>();
        retHeadMap.put("appId", appId);
        assert reqBody != null;
        retHeadMap.put("Connection", "close");
        retHeadMap.put("reqBody", reqBody);
        // mallId is taken from the mkt_id entry of the job's input data and cast to String.
        retHeadMap.put("mallId", (String) context.getJobContext().getJobConfig().getInputData().get("mkt_id"));
        // The sign is the MD5 hex of the encrypted body followed by "&" and the key. For example,
        // body X and key k are signed as MD5("X&k").
        retHeadMap.put("sign", MD5.create().digestHex(reqBody.concat("&" + key)));

        StaticLog.info("请求示例商场猫酷。请求地址:{};请求参数:{}", jobConfig.getWriterDb(), JSONObject.toJSON(context.getDataContainer()));
        return retHeadMap;
    }
}
