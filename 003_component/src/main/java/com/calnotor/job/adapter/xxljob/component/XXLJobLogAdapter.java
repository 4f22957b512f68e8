/*
 * Sends job log messages written through JobLogHandleAdapter to XXL-JOB's job log.
 */
package com.calnotor.job.adapter.xxljob.component;

import com.calnotor.job.utils.JobLogHandleAdapter;
import com.xxl.job.core.context.XxlJobHelper;

public class XXLJobLogAdapter implements JobLogHandleAdapter {

    @Override
    public void log(String appendLogPattern, Object... appendLogArguments) {
        // Pattern and arguments pass through unchanged, and XxlJobHelper does the formatting.
        XxlJobHelper.log(appendLogPattern, appendLogArguments);
    }

}
