/*
 * Carries the settings and fetched rows for one multilevel build: the enterprise, builderType,
 * query fields and paging defaults, and the result rows that builderLevel(BuilderContext) turns
 * into MultilevelTableBean objects. getJointCorp decides whether codes get the company prefix.
 */
package com.calnotor.job.utils.ocmmdm;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;

public class BuilderContext {

    long entId;
    String builderType;
    String dictUrl;
    String dictKey;

    /**
     * Default column list. Its names match the MultilevelTableBean properties filled from each
     * result row.
     */
    String fields = "ent_id,code,name,parent_id,is_parent,jygs";
    String jointCorp;
    String builderHandle = "MDM_LEVEL";

    String queryHandle = "ocmDataQuery";
    int pageSize = 10000;
    /**
     * Set when the context is created, not when the build runs.
     */
    Date startDate = new Date();
    JSONArray result = new JSONArray();

    public void setEntId(long entId) {
        this.entId = entId;
    }

    public long getEntId() {
        return entId;
    }

    public String getBuilderType() {
        return builderType;
    }

    public String getDictUrl() {
        return dictUrl;
    }

    public String getDictKey() {
        return dictKey;
    }

    public void setBuilderType(String builderType) {
        this.builderType = builderType;
    }

    public void setDictUrl(String dictUrl) {
        this.dictUrl = dictUrl;
    }

    public void setDictKey(String dictKey) {
        this.dictKey = dictKey;
    }

    public String getFields() {
        return fields;
    }

    public void setFields(String fields) {
        this.fields = fields;
    }

    public String getQueryHandle() {
        return queryHandle;
    }

    public void setQueryHandle(String queryHandle) {
        this.queryHandle = queryHandle;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public JSONArray getResult() {
        return result;
    }

    public void setResult(JSONArray result) {
        this.result = result;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getJointCorp() {
        // Computed once and cached, so builderType must be set before the first call, and a later
        // change to it does not alter the cached value. setJointCorp(null) makes the next call
        // compute it again.
        if (jointCorp == null) {
            if (MdmUtils.needJointCorp(builderType)) {
                jointCorp = "Y";
            } else {
                jointCorp = "N";
            }
        }
        return jointCorp;
    }

    public void setJointCorp(String jointCorp) {
        this.jointCorp = jointCorp;
    }

    public boolean isJointCorp() {
        // The comparison ignores case, so 'y' also counts. Any other value, such as 'N', gives
        // false.
        if ("Y".equalsIgnoreCase(getJointCorp())) {
            return true;
        }
        return false;
    }
}
