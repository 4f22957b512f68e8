/*
 * Routes job log messages to XXL-JOB's executor logger, passing the pattern and its arguments on
 * unchanged.
 */
package com.calnotor.job.adapter.xxljob.component;

import com.calnotor.job.utils.JobLogHandleAdapter;
import com.xxl.job.core.log.XxlJobLogger;

public class XXLJobLogAdapter implements JobLogHandleAdapter {
    @Override
    public void log(String appendLogPattern, Object... appendLogArguments) {
        XxlJobLogger.log(appendLogPattern, appendLogArguments);
    }
}
