/*
 * Runs user-configured SQL after a job ends. Complete and success statuses pick the success SQL;
 * every other status picks the fail SQL. Either one runs on the completion database with the job's
 * input data as parameters. An empty SQL string skips the step, and execution errors are printed
 * but not rethrown.
 */
package com.calnotor.job.component.handle.complete;

import cn.hutool.db.Db;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.JobComplete;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component("onComplete")
public class SqlOnComplete implements JobComplete {

    @Override
    public void onComplete(JobContext context) {
        // Any status besides complete or success, including one that was never set, is treated as
        // a failure.
        if (context.getStatus() != PropertiesJob.JOB_STATUS.complete
                && context.getStatus() != PropertiesJob.JOB_STATUS.success) {
            fail(context);
        } else {
            success(context);
        }
    }

    private void success(JobContext context) {
        String sql = context.getJobConfig().getCompleteSuccessSql();

        if (StringUtils.isEmpty(sql)) {
            return;
        }

        String dbName = context.getJobConfig().getCompleteDb();

        executeSql(sql, dbName, context.getJobConfig().getInputData());
    }

    private void fail(JobContext context) {
        String sql = context.getJobConfig().getCompleteFailSql();

        if (StringUtils.isEmpty(sql)) {
            return;
        }

        String dbName = context.getJobConfig().getCompleteDb();

        executeSql(sql, dbName, context.getJobConfig().getInputData());

    }

    /**
     * Exceptions are swallowed here, so a broken completion statement never changes the job's
     * outcome.
     */
    private void executeSql(String sql, String dbName, Object... params) {
        try {
            if (StringUtils.isEmpty(sql)) {
                return;
            }
            Db db = DbFactory.getDb(dbName);
            db.execute(sql, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
