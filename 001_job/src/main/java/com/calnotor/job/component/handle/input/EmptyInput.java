/*
 * Reads no source. It passes DbUtils.readCompleteResult to the job context as the only row, and
 * turns an interrupt into an OPER_INTERRUPTED error after printing the stack trace.
 */
package com.calnotor.job.component.handle.input;

import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.Input;
import com.calnotor.job.utils.DbUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

public class EmptyInput implements Input {
    @Override
    public void handle(JobContext context) {
        try {
            context.handleRow(DbUtils.readCompleteResult);
        } catch (InterruptedException e) {
            e.printStackTrace();
            SysExceptionEnum.OPER_INTERRUPTED.throwError(e, "处理行数据");
        }
    }
}
