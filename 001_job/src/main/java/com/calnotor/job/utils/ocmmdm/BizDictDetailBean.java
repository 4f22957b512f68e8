/*
 * Value holder for one dictionary detail row of an enterprise: the dictionary code dtCode, the
 * entry's code, name, value and order, and a phTimestamp.
 */
package com.calnotor.job.utils.ocmmdm;

import com.calnotor.common.utils.UniqueUtils;

import java.util.Date;

public class BizDictDetailBean {

    Long phKey;
    Date phTimestamp;
    Long entId;
    String dtCode;
    String ddCode;
    String ddName;
    String ddValue;
    /**
     * Not taken by the constructor, so it stays null until setDdOrder is called.
     */
    String ddOrder;

    /**
     * phKey is not a parameter. Each construction takes a new key from UniqueUtils.genPhKey(), and
     * setPhKey can overwrite it afterwards.
     */
    public BizDictDetailBean(Date phTimestamp, Long entId, String dtCode, String ddCode, String ddName, String ddValue) {
        this.phTimestamp = phTimestamp;
        this.entId = entId;
        this.dtCode = dtCode;
        this.ddCode = ddCode;
        this.ddName = ddName;
        this.ddValue = ddValue;
        this.phKey = UniqueUtils.genPhKey();
    }

    public Long getPhKey() {
        return phKey;
    }

    public void setPhKey(Long phKey) {
        this.phKey = phKey;
    }

    public Date getPhTimestamp() {
        return phTimestamp;
    }

    public void setPhTimestamp(Date phTimestamp) {
        this.phTimestamp = phTimestamp;
    }

    public Long getEntId() {
        return entId;
    }

    public void setEntId(Long entId) {
        this.entId = entId;
    }

    public String getDtCode() {
        return dtCode;
    }

    public void setDtCode(String dtCode) {
        this.dtCode = dtCode;
    }

    public String getDdCode() {
        return ddCode;
    }

    public void setDdCode(String ddCode) {
        this.ddCode = ddCode;
    }

    public String getDdName() {
        return ddName;
    }

    public void setDdName(String ddName) {
        this.ddName = ddName;
    }

    public String getDdValue() {
        return ddValue;
    }

    public void setDdValue(String ddValue) {
        this.ddValue = ddValue;
    }

    public String getDdOrder() {
        return ddOrder;
    }

    public void setDdOrder(String ddOrder) {
        this.ddOrder = ddOrder;
    }
}
