/*
 * Prepares a full-table fetch by recreating an empty writer_table_temp with writer_table's
 * structure. It is built in the writer database, or in the trans database in consistency mode. On
 * success it points writer_table in the job's writer parameters at the temp table, so the fetch
 * writes there instead of into the live table.
 */
package com.calnotor.job.component.handle.init;

import cn.hutool.db.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.component.handle.InitJobHandle;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.utils.DbUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.HashMap;

/**
 * @Description: 全表抓取模式，数据初始化，创建临时表
 */
public class FullDoseDataInitHandle implements InitJobHandle{

    @Override
    public void preInitJob(JobContext context) {

        JobConfigBean jobConfig = context.getJobConfig();
        HashMap<String, Object> paraMap = JSON.parseObject(jobConfig.getWriterPara(),new TypeReference<HashMap<String, Object>>(){});
        String writeTable = (String) paraMap.get("writer_table");
        // Both statements are built from the original name before writer_table is rewritten
        // further down.
        String dropTableSql = " drop table   " + writeTable + "_temp";
        String createTableSql = new StringBuilder()
                .append(" create table   ").append(writeTable).append("_temp").append("  like  ")
                .append(writeTable).toString();

        context.debug("JOB初始化,创建临时表开始---->>>>>");
        String dbName = context.getJobConfig().getWriterDb();

        //transMode 为 2 时，临时表创建在 trans_db 而不是 writer_db
        if(String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())){

            dbName = context.getJobConfig().getTransDb();

        }

        Session session = Session.create(DbFactory.getDs(dbName));
        try {
            session.beginTransaction();
            // The drop runs only when the temp table exists, so a leftover from an earlier run is
            // replaced and a first run does not fail on a missing table.
            if(DbUtils.checkTableIsExist(dbName, writeTable + "_temp")){
                session.execute(dropTableSql);
            }
            session.execute(createTableSql);
            session.commit();
            //将写入表名称修改为临时表名称
            paraMap.put("writer_table",writeTable+"_temp");
            jobConfig.setWriterPara(JSONObject.toJSONString(paraMap));
        }catch (Exception e){
            e.printStackTrace();
            session.quietRollback();
            // The exception is stored on the context before it is rethrown, so the job's status
            // reflects the init failure.
            context.setExceptionStatus(e);
            SysExceptionEnum.SQL_ERROR.throwThisException(context.getJobConfig().getJobName());
            context.error(e,"执行init(update)任务初始化出现错误");
        }finally {
            session.close();
        }
        context.debug("JOB初始化创建临时表结束---->>>>>");
    }
}
