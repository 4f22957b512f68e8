/*
 * Loads a job's config row from the "jobconfig" table in the database named by the config_db
 * setting and maps it to a JobConfigBean.
 */
package com.calnotor.job.config;

import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.SQLException;
import java.util.List;

public class JobConfigStoreImpl implements JobConfigStore{

    /**
     * 获取job配置Db连接
     * Description:
     * @param: []
     * @return: cn.hutool.db.Db
     */
    private Db getConfigDb(){
        // The database name is read from the config_db setting with ent id 0.
        String dbName = PropertiesJob.SYS_CONFIG.config_db.getVal(0L);
        return DbFactory.getDb(dbName);
    }

    /**
     * Description: 获取对应job配置信息
     * @param: [entId, jobName]
     * @return: com.calnotor.job.model.JobConfigBean
     */
    @Override
    public JobConfigBean getConfig(long entId,String jobName) {
        List<JobConfigBean> list = null;
        try {
            // The table is filtered by jobname only; entId does not take part in the query.
            list = getConfigDb().find(Entity.create("jobconfig").set("jobname", jobName), JobConfigBean.class);
        } catch (SQLException th) {
            // Converts the SQLException through SQL_ERROR with context naming the table.
            SysExceptionEnum.SQL_ERROR.throwError(th, "查询任务配置表[jobconfig]时");
        }
        // One row returns it; no rows returns null, so JobConfigSrv builds the bean from the
        // passed JSON; more than one row raises SQL_ERROR.
        if (list.size() == 1) {
            return list.get(0);
        } else if (list.size() > 1) {
            SysExceptionEnum.SQL_ERROR.throwThisException("查找[" + jobName + "]的配置时", "找到了多个");
        }
        return null;
    }
}
