/*
 * Pages through the endpoint with a body holding only a fixed field list; PageHttpInput.handle
 * adds page_no and page_size to it.
 */
package com.calnotor.job.component.handle.input;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.JobContext;

public class OcmMdmPageHttpInput extends PageHttpInput {

    @Override
    protected String getPostParam(JobContext context) {
        JSONObject param = new JSONObject();

        param.put("fields", "ent_id,code,name,parent_id,is_parent,jygs");
        return param.toJSONString();
    }
}
