/*
 * Requests a dictionary group by posting a JSON body with dict_group_code taken from the
 * response_result_key read parameter and a fixed field list.
 */
package com.calnotor.job.component.handle.input;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.JobContext;

public class OcmDictHttpInput extends HttpInput {

    @Override
    protected String getPostParam(JobContext context) {
        JSONObject param = new JSONObject();

        param.put("dict_group_code",
            context.getJobConfig().getReadParaByKey("response_result_key"));

        param.put("fields", "ent_id,code,name,ddvalue");

        return param.toJSONString();
    }
}
