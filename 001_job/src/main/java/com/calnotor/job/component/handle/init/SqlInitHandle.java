/*
 * Runs the job's configured init SQL on the init database before the job starts. Failures are
 * recorded on the context and logged instead of being thrown.
 */
package com.calnotor.job.component.handle.init;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.component.handle.InitJobHandle;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.utils.DbUtils;

public class SqlInitHandle implements InitJobHandle {

    @Override
    public void preInitJob(JobContext context) {
        execute(context);
    }

    public void execute(JobContext context) {
        context.debug("JOB初始化开始---->>>>>");
        try {
            // DbUtils.execute receives the context along with the SQL string and the handle opened
            // on the init database.
            DbUtils.execute(DbFactory.getDb(context.getJobConfig().getInitDb()),
                    context.getJobConfig().getInitSqlstr(), context);
            context.debug("JOB初始化结束---->>>>>");
        } catch (Exception e) {
            // Because nothing is rethrown, the caller has to check the context's exception status
            // to know init failed.
            context.setExceptionStatus(e);
            context.error(e, "执行init(update)任务初始化出现错误");
        }
    }

}
