/*
 * Before a job starts, creates slice tables named writer_table_000 up to writer_table_(n-1), where
 * n is slide_count from the writer parameters. Each one copies the structure of writer_table.
 * Names that already exist are skipped, and all creates share one transaction. Any error rolls
 * back and is raised as a SysExceptionEnum.SQL_ERROR carrying the job name.
 */
package com.calnotor.job.component.handle.init;

import cn.hutool.db.Session;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.component.handle.InitJobHandle;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.utils.DbUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.HashMap;

/**
 * @Description: 创建分片表 ${writer_table}_${三位序号}
 */
public class CreateSliderTableHandle implements InitJobHandle{

    @Override
    public void preInitJob(JobContext context) {
        createSliderTable(context);
    }

    private void createSliderTable(JobContext context){

        JobConfigBean jobConfig = context.getJobConfig();
        HashMap<String, Object> paraMap = JSON.parseObject(jobConfig.getWriterPara(),new TypeReference<HashMap<String, Object>>(){});
        // slide_count is read as a String; a missing or non-numeric value makes parseInt throw.
        String totalSliderStr = (String) paraMap.get("slide_count");

        String dbName = jobConfig.getWriterDb();
        StaticLog.info("创建临时表，写入数据源-->{}", dbName);
        if(Integer.parseInt(totalSliderStr) <= 0){
            context.debug("分片小于等于0不创建分片的表，任务名：" + context.getJobConfig().getJobName());
            return;
        }

        String writeTable = (String) paraMap.get("writer_table");

        Session session = Session.create(DbFactory.getDs(dbName));
        try {
            session.beginTransaction();
            for(int i =0;i < Integer.parseInt(totalSliderStr); i++){
                // The index is zero-padded to three digits: i = 7 gives 007, so the table is
                // orders_007. From 1000 upward the suffix grows to four digits.
                String tableSux = String.format("%03d", i);
                String tableName = writeTable + "_"+tableSux;
                // Skipping existing tables lets a rerun create only the missing slices instead of
                // failing on a duplicate name.
                if(DbUtils.checkTableIsExist(dbName, tableName)){
                    context.debug("任务表名已经存在，跳过："+tableName);
                    continue ;
                }
                // CREATE TABLE ... LIKE copies the column and index definitions of writer_table,
                // but not its rows.
                String createTableSql = new StringBuilder()
                        .append(" create table   ").append(tableName).append("  like  ")
                        .append(writeTable).toString();
                session.execute(createTableSql);
            }
            session.commit();
        }catch (Exception e){
            e.printStackTrace();
            session.quietRollback();
            SysExceptionEnum.SQL_ERROR.throwThisException(context.getJobConfig().getJobName());
        }finally {
            session.close();
        }
    }

}
