/*
 * Runs the configured SQL against the readDb database with named parameters taken from ExtConfig,
 * then InputData, then the last batch record, later keys overriding earlier ones. Unlike
 * TableInput, it inserts no generated condition into the SQL.
 */
package com.calnotor.job.component.handle.input;

import cn.hutool.db.Db;
import cn.hutool.json.JSONUtil;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.spi.Input;
import com.calnotor.job.utils.DbUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 从SQL脚本读取
 */
public class sqlInput implements Input {
    @Override
    public void handle(JobContext context) {
        JobConfigBean jobConfig = context.getJobConfig();

        // 取出需要执行的数据库
        String dbName = jobConfig.getReadDb();

        // 取出SQL
        String readSqlStr = jobConfig.getReadSqlstr();

        //取出数据库连接
        Db db = DbFactory.getDb(dbName);

        Map<String, Object> param = new HashMap<>();

        // ExtConfig
        param.putAll(context.getJobConfig().getExtConfig());

        // InputData
        param.putAll(context.getJobConfig().getInputData());

        JobTrans trans = context.getStartTransInfo();

        // 加入上一次跑批的信息作为参数
        param.putAll(JSONUtil.parseObj(trans));

        // The paging read parameter defaults to Y for paged reading. limit selects
        // DbUtils.readByLimit, and any other value reads without paging. The value comes from the
        // read parameters, not from configPara as in TableInput.
        String pageRead = jobConfig.getReadParaByKey("paging", "Y");
        if ("Y".equalsIgnoreCase(pageRead)) {
            DbUtils.pageRead(db, readSqlStr, param, context);
        } else if ("limit".equalsIgnoreCase(pageRead)) {
            DbUtils.readByLimit(db, readSqlStr, param, context);
        } else {
            DbUtils.readNotPaging(db, readSqlStr, param, context);
        }
    }
}
