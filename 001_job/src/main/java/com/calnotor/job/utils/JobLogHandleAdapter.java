/*
 * Receives job log messages, as a pattern plus arguments, forwarded by FutureJobLog.
 */
package com.calnotor.job.utils;

public interface JobLogHandleAdapter {
    public abstract void log(String appendLogPattern, Object ... appendLogArguments);
}
