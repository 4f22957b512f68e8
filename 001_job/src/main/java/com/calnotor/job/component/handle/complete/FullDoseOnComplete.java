/*
 * Finishes a full-table fetch. When the job ends in complete or success, it counts the rows in the
 * source table and in the fetched table. If the counts match, it swaps the fetched table in under
 * the original name and drops the old copy. The writer database is used, or the trans database in
 * consistency mode. A count mismatch or any SQL error is raised through
 * SysExceptionEnum.SQL_ERROR.
 */
package com.calnotor.job.component.handle.complete;

import cn.hutool.db.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.JobComplete;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class FullDoseOnComplete implements JobComplete {

    @Override
    public void onComplete(JobContext context) {

        // Any other status does nothing here, so a failed run leaves the fetched table and the
        // original table untouched.
        if (context.getStatus() == PropertiesJob.JOB_STATUS.complete
                || context.getStatus() == PropertiesJob.JOB_STATUS.success) {
            success(context);
        }
    }

    /**
     * 成功
     *
     * @param context
     */
    private void success(JobContext context) {
        JobConfigBean jobConfig = context.getJobConfig();
        try {
            // The order matters. The rename has to run before the second drop, because the drop
            // removes the table that the rename just moved aside.
            boolean tag = checkTableData(context);
            if (tag) {
                renameTable(jobConfig);
                dropTempTable(jobConfig);
            } else {
                SysExceptionEnum.SQL_ERROR.throwThisException("全表数据抓取，抓取数据与原表数据不一致");
            }
        } catch (Exception e) {
            // This catch also wraps the mismatch exception thrown above, so callers see the
            // drop-table message for both kinds of failure.
            SysExceptionEnum.SQL_ERROR.throwThisException(e, "任务处理完毕后，删除临时表出现错误");
        }
    }

    /**
     * 检查原表与抽取表数据是否一致
     *
     * @param context
     * @return
     */
    private boolean checkTableData(JobContext context) {
        JobConfigBean jobConfig = context.getJobConfig();
        Map<String, Object> readParaMap = getParamMap(jobConfig.getReadPara());
        Map<String, Object> writeParaMap = getParamMap(jobConfig.getWriterPara());
        try {
            // The mapping keys ph_key and stat_time hold the source column names. Only rows where
            // both columns are non-null are counted, which keeps the count in line with what the
            // fetch could write.
            String primaryKey = (String) jobConfig.getSqlColumnRelationMap().get("ph_key");
            String time = (String) jobConfig.getSqlColumnRelationMap().get("stat_time");
            String dbName = jobConfig.getReadDb();
            String sql = "select count(*) from " + readParaMap.get("read_table")
                    + " where " + primaryKey + " is not null  and  " + time + " is not null ";
            Number totalRecord = DbFactory.getDb(dbName).queryNumber(sql);
            //写入表名称
            String writeDbName = jobConfig.getWriterDb();
            // In consistency mode the fetched table lives in the trans database, so the write-side
            // count has to be taken there.
            if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
                writeDbName = jobConfig.getTransDb();
            }
            String writerSql = " select count(*) from " + writeParaMap.get("writer_table");
            Number writeTotalRecord = DbFactory.getDb(writeDbName).queryNumber(writerSql);
            // Comparing longValue avoids a false mismatch when the two drivers return different
            // Number subclasses for count(*).
            if (totalRecord.longValue() == writeTotalRecord.longValue()) {
                return true;
            } else {
                SysExceptionEnum.SQL_ERROR.throwThisException("全表数据抓取，抓取数据与原表数据不一致");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            SysExceptionEnum.SQL_ERROR.throwThisException("任务处理完毕后，检查数据是否完整出错误");
            return true;
        }
    }

    /**
     * 重命名表 删除 原表，原表重命名为原增量表
     *
     * @param jobConfig
     * @throws SQLException
     */
    private void renameTable(JobConfigBean jobConfig) throws SQLException {
        // The original name is taken by cutting everything from the last underscore. With
        // writer_table = orders_temp, oriTableName = orders; the steps then rename orders to
        // orders_temp_temp and orders_temp to orders, and the later drop removes orders_temp_temp.
        String tableName = (String) getParamMap(jobConfig.getWriterPara()).get("writer_table");
        //删除原增量表
        try {
            // This clears any leftover orders_temp_temp-style table from an earlier run, so the
            // first rename has a free target; a missing table is ignored.
            dropTempTable(jobConfig);
        } catch (Exception e) {
        }
        //将原表重命名为原表 _temp
        String oriTableName = tableName.substring(0,
                tableName.lastIndexOf("_"));
        String renameSql = " RENAME TABLE " + oriTableName + " TO "
                + tableName + "_temp";
        //写入表名称
        String writeDbName = jobConfig.getWriterDb();
        if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
            writeDbName = jobConfig.getTransDb();
        }
        //将全表数据修改为原表名称
        Session session = Session.create(DbFactory.getDs(writeDbName));
        // Both renames go through one session, so a failed second rename is rolled back before the
        // exception is rethrown.
        try {
            session.beginTransaction();
            session.execute(renameSql);
            session.execute("RENAME TABLE " + tableName + " TO " + oriTableName);
            session.commit();
        } catch (SQLException e) {
            session.quietRollback();
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * 删除临时表
     *
     * @param jobConfig
     * @throws SQLException
     */
    private void dropTempTable(JobConfigBean jobConfig) throws SQLException {
        String tableName = (String) getParamMap(jobConfig.getWriterPara()).get("writer_table");
        // The table dropped is writer_table plus _temp; after renameTable this is the original
        // table that was moved aside.
        String dropTableSql = " drop table  " + tableName.concat("_temp");
        //写入表名称
        String writeDbName = jobConfig.getWriterDb();
        if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
            writeDbName = jobConfig.getTransDb();
        }
        DbFactory.getDb(writeDbName).execute(dropTableSql);
    }

    /**
     * 将 JSON 格式的配置参数解析为 Map
     *
     * @param json
     * @return
     */
    private Map<String, Object> getParamMap(String json) {
        // Parses the JSON into a HashMap, so keys such as read_table and writer_table can be
        // looked up by name.
        return JSON.parseObject(json, new TypeReference<HashMap<String, Object>>() {
        });
    }
}
