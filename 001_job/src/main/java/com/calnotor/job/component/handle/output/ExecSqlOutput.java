/*
 * Writes a batch with one SQL statement. handle first checks the config, then resolves the
 * database from writerDb, the SQL from writerSqlstr and the parameters from the batch context, and
 * passes them to DbUtils.executeSql. Every step is a protected hook that a subclass can override.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.db.AbstractDb;
import cn.hutool.db.Db;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.Output;
import com.calnotor.job.utils.DbUtils;

import java.util.Map;

/**
 * @description: 执行SQL类型 output
 */
public class ExecSqlOutput implements Output {

    @Override
    public void handle(BatchContext context) {
        JobContext jobContext = context.getJobContext();
        JobConfigBean config = jobContext.getJobConfig();

        // 检查job参数是否合法
        this.checkJobParam(config);

        // 执行
        this.execute(context, this.getDb(context), this.getWriteSql(context), this.getWriteParam(context));
    }

    // 获取写入sql
    protected String getWriteSql(BatchContext batchContext) {
        JobConfigBean config = batchContext.getJobContext().getJobConfig();
        return config.getWriterSqlstr();
    }

    // 获取写入sql的参数，默认就是整个batchContext的内容。实际使用者可重写该实现自定义入参
    protected Map<String, Object> getWriteParam(BatchContext batchContext) {
        // The full batch parameter map is passed unchanged. Overriders can narrow or rename the
        // keys that the SQL may reference.
        return batchContext.toBatchParam();
    }

    // 获取正在操作的db
    protected Db getDb(BatchContext batchContext) {
        JobConfigBean config = batchContext.getJobContext().getJobConfig();
        // writerDb holds the name that DbFactory resolves to a Db instance, not a connection URL.
        return DbFactory.getDb(config.getWriterDb());
    }

    // 执行SQL逻辑，可重写实现自定义执行方式
    protected void execute(BatchContext batchContext, AbstractDb db, String sql, Map<String, Object> batchParam) {
        DbUtils.executeSql(batchContext, db, sql, batchParam);
    }

    /**
     * Empty by default. It runs before the database, SQL and parameters are resolved, so a
     * subclass that throws here stops the write before any lookup.
     */
    protected void checkJobParam(JobConfigBean config){

    }
}
