/*
 * Unchecked exception carrying a message and a cause, which may be null; SysExceptionEnum builds
 * and throws it.
 */
package com.calnotor.ocp.common.exception;

/**
 * 业务异常
 */
@SuppressWarnings("serial")
public class ServiceException extends RuntimeException {

    public ServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
