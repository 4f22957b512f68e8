/*
 * Each constant holds a base message. Both throw methods raise a ServiceException whose message is
 * that base, a colon, and the arguments joined by commas; throwError also attaches a cause.
 */
package com.calnotor.ocp.common.exception;

import cn.hutool.core.util.ArrayUtil;

/**
 * 系统异常定义
 */
public enum SysExceptionEnum {
    PARAM_ERROR("参数错误"),
    SQL_ERROR("数据库操作错误"),
    BEAN_NOT_DEFINE("未定义的对象"),
    NOT_ALLOW("不允许执行"),
    NOT_SUPPORT("不支持的操作"),
    OPER_INTERRUPTED("操作被中断"),
    UNKNOWN("未知错误"),
    HTTP_RESULT_EXCEPTION("http返回结果错误"),
    HTTP_UNKNOWN_EXCEPTION("http请求错误");

    String msg;

    SysExceptionEnum(String msg) {
        this.msg = msg;
    }

    public void throwThisException(Object... args) {
        throw new ServiceException(getMessage(args), null);
    }

    public void throwError(Throwable cause, Object... args) {
        throw new ServiceException(getMessage(args), cause);
    }

    private String getMessage(Object... args) {
        // For example, PARAM_ERROR with args 数据源, calnotor.db.x.url and 未配置 gives
        // 参数错误:数据源,calnotor.db.x.url,未配置; with no args, only the base and the colon remain.
        return msg + ":" + ArrayUtil.join(args, ",");
    }
}
