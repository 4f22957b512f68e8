/*
 * Holds the outcome of one converted HTTP response: the local returnCode, which isSuccess compares
 * with RETURN_CODE.success, the remoteReturnCode read from the body, a message and the payload.
 * The three static factories fill these fields for the text, success and error cases.
 */
package com.calnotor.job.utils.http;

/**
 * http 请求时结果转换后的标准bean
 */
public class HttpResultEntityBase {

    Object data;
    String returnCode;
    String msg;
    /**
     * 'str' when data is the raw response text, 'obj' when it came from a JSON body.
     */
    String dataClass;
    /**
     * success and error set returnCode from RETURN_CODE, while defaultStrMsg takes its code from
     * the caller and leaves this field null.
     */
    String remoteReturnCode;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


    public String getDataClass() {
        return dataClass;
    }

    public void setDataClass(String dataClass) {
        this.dataClass = dataClass;
    }

    public String getRemoteReturnCode() {
        return remoteReturnCode;
    }

    public void setRemoteReturnCode(String remoteReturnCode) {
        this.remoteReturnCode = remoteReturnCode;
    }

    public boolean isSuccess() {
        return returnCode.equals(RETURN_CODE.success);
    }

    /**
     * The same text goes into both msg and data, so a caller reading either field gets the
     * response body.
     */
    public static HttpResultEntityBase defaultStrMsg(String code, String msg) {
        HttpResultEntityBase rtn = new HttpResultEntityBase();
        rtn.setReturnCode(code);
        rtn.setMsg(msg);
        rtn.setData(msg);
        rtn.setDataClass("str");
        return rtn;
    }

    public static HttpResultEntityBase success(String remoteReturnCode, Object data) {
        HttpResultEntityBase rtn = new HttpResultEntityBase();
        rtn.setReturnCode(RETURN_CODE.success);
        rtn.setRemoteReturnCode(remoteReturnCode);
        rtn.setData(data);
        rtn.setDataClass("obj");
        return rtn;
    }

    public static HttpResultEntityBase error(String remoteReturnCode, Object data, String msg) {
        HttpResultEntityBase rtn = new HttpResultEntityBase();
        rtn.setReturnCode(RETURN_CODE.error);
        rtn.setRemoteReturnCode(remoteReturnCode);
        rtn.setData(data);
        rtn.setMsg(msg);
        rtn.setDataClass("obj");
        return rtn;
    }

    public interface RETURN_CODE {
        String success = "0";
        String error = "200";
    }
}
