/*
 * Carries the result code, an optional message and the content of a job run. The one-argument
 * constructor marks success with 200, and msg stays null unless its setter is called.
 */
package com.calnotor.job.model;

/**
 * 执行结果，code 200 表示成功
 */
public class ReturnBiz<T> {

    int code;
    String msg;
    T content;

    public ReturnBiz(T content) {
        this(200, content);
    }

    public ReturnBiz(int code, T content) {
        this.code = code;
        this.content = content;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "ReturnBiz{code=" + code + ", msg='" + msg + "', content=" + content + "}";
    }
}
