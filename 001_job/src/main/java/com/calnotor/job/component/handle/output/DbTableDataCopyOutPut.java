/*
 * Writes batch rows into the configured writer table and serves as the base that the other table
 * outputs override. `doInsertData` chooses how to run the write. It uses the job's shared
 * transaction session in consistency mode, or its own transaction through `Db.tx`, or no
 * transaction when "db_support_tx" is not "Y". It then calls `processData`, which runs
 * `deleteData` only in "delAndIns" mode and then `insertData`. Insert columns come from the first
 * row's keys, adjusted by the writer SQL string's JSON.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.AbstractDb;
import cn.hutool.db.Db;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.spi.Output;
import com.calnotor.job.utils.SelectIntoUtil;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.StringUtils;

public class DbTableDataCopyOutPut implements Output {

    @Override
    public void handle(BatchContext context) {
        doInsertData(context);
    }

    public void doInsertData(BatchContext context) {
        List<Map<String, Object>> items = context.getDataContainer();
        //上下文事务对象
        JobTrans trans = context.getTransInfo();
        //组件配置数据
        JobConfigBean jobConfig = context.getJobContext().getJobConfig();
        String handleType = jobConfig.getWriteMode();
        // The write mode is required, and any non-null value other than "delAndIns" just inserts.
        if (handleType == null) {
            SysExceptionEnum.SQL_ERROR.throwThisException("表数据拷贝需要指定是先删除后拷贝还是直接新增模式");
            return;
        }
        String writer_table = jobConfig.getWriteTable();
        if (StrUtil.isBlank(writer_table)) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("表写入组件", "写入表名", "不能为空");
        }
        //是否探测db的事务支持模式
        String db_support_tx = jobConfig.getWriteParaByKey("db_support_tx", "Y");
        if ("Y".equalsIgnoreCase(db_support_tx)) {
            //控制事务传播
            //支持自启事务或第三方事务场景
            if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
                //使用第三方事务
                AbstractDb db = trans.getTransactionSession();
                processData(handleType, db, jobConfig, items, context);
            } else {
                //使用组件自启事务
                Db dbOri = DbFactory.getDb(context.getJobContext().getJobConfig().getWriterDb());
                try {
                    // If the delete or the insert fails, this transaction is rolled back, so a
                    // failed insert also undoes that batch's delete.
                    dbOri.tx(db -> {
                        processData(handleType, db, jobConfig, items, context);
                    });
                } catch (SQLException e) {
                    SysExceptionEnum.SQL_ERROR.throwError(e, "待处理数据入库出现错误-02");
                }
            }
        } else {
            //探测db不支持事务，使用方clickHouse
            Db dbOri = DbFactory.getDb(context.getJobContext().getJobConfig().getWriterDb());
            // Without a transaction, a delete that succeeded stays in place even if the following
            // insert fails.
            processData(handleType, dbOri, jobConfig, items, context);

        }
    }


    /**
     * 数据具体执行部分
     */
    protected void processData(String handleType
            , AbstractDb db
            , JobConfigBean jobConfig
            , List<Map<String, Object>> items
            , BatchContext context) {
        //先进行删除模式-判断是否需要删除
        //业务实现删除，需要重写此部分
        if ("delAndIns".equalsIgnoreCase(handleType)) {
            deleteData(db, jobConfig, items, context);
        }
        insertData(db, jobConfig, items, context);
    }

    /**
     * 按业务主键删除数据，子类可重写
     * clickHouse不支持删除
     */
    protected void deleteData(AbstractDb db, JobConfigBean jobConfig, List<Map<String, Object>> items, BatchContext context) {
        // The delete reads "writer_table" straight from the writer parameter JSON and matches the
        // business key column against the batch's distinct key values.
        HashMap<String, Object> paraMap = JSON.parseObject(jobConfig.getWriterPara(), new TypeReference<HashMap<String, Object>>() {
        });
        try {
            db.del((String) paraMap.get("writer_table")
                    , jobConfig.getBizKeyCol()
                    , getDelKey(items, jobConfig.getBizKeyCol()));
        } catch (SQLException e) {
            SysExceptionEnum.SQL_ERROR.throwError(e, "删除数据时出现错误");
        }
    }


    /**
     * 抽取公用插入方法
     */
    protected void insertData(AbstractDb db, JobConfigBean jobConfig, List<Map<String, Object>> items, BatchContext context) {
        // All items go into a single insert call, with columns derived from the first row plus the
        // configured adjustments.
        Map<String, Object> entityMap = getWriteByReadSql(context, items);
        try {
            db.insert(SelectIntoUtil.createEntity(items, jobConfig, context, entityMap, false));
        } catch (SQLException e) {
            SysExceptionEnum.SQL_ERROR.throwError(e, "待处理数据入库出现错误");
        }
    }


    /**
     * Null values are skipped and repeats collapse. For example, key values [1, 1, null, 2] give
     * {1, 2}.
     */
    protected Set<Object> getDelKey(List<Map<String, Object>> items, String valueKey) {
        Set<Object> delKeys = new HashSet<>();
        for (Map<String, Object> temp : items) {
            if (temp.get(valueKey) != null) {
                delKeys.add(temp.get(valueKey));
            }
        }
        return delKeys;
    }

    protected Map<String, Object> getWriteByReadSql(BatchContext context, List<Map<String, Object>> items) {
        // The first row fixes the column set, and an empty list throws here. For example, {id,
        // name} maps to {id:"#id", name:"#name"}.
        Map<String, Object> firstRow = items.get(0);
        Map<String, Object> retMap = new HashMap<>();
        firstRow.forEach((k, v) -> {
            retMap.put(k, "#".concat(k));
        });
        differenceColumn(retMap, context.getJobContext().getJobConfig());
        return retMap;
    }

    /**
     * 针对字段不对应的情况：按写入配置增加字段，key@del 形式的配置删除字段
     */
    protected void differenceColumn(Map<String, Object> columnMap, JobConfigBean jobConfig) {
        // A null or empty writer SQL string means no adjustment.
        if (StringUtils.isEmpty(jobConfig.getWriterSqlstr()) || jobConfig.getWriterSqlstr().length()==0) {
            return;
        }
        HashMap<String, String> paraMap = JSON.parseObject(jobConfig.getWriterSqlstr(), new TypeReference<HashMap<String, String>>() {
        });
        for (Map.Entry<String, String> entry : paraMap.entrySet()) {
            // Plain keys add a column or replace its value expression, and keys of the form
            // "col@del" remove col. For example, {"remark@del":"", "src":"job"} drops remark and
            // sets src to "job". Suffixes other than "del" are ignored.
            if (!entry.getKey().contains("@")) {
                columnMap.put(entry.getKey(), entry.getValue());
            } else {
                String[] keyAttr = entry.getKey().split("@");
                if (keyAttr[1].equals("del")) {
                    columnMap.remove(keyAttr[0]);
                }
            }
        }
    }

    protected Map<String, Object> getWriteByTableColumnSql(BatchContext context) {
        // Unlike getWriteByReadSql, columns come from the target table itself, so the mapping does
        // not depend on which keys the rows happen to carry.
        List<String> columnNames = getColumnNames(context);
        Map<String, Object> retMap = new HashMap<>();
        columnNames.forEach(column -> {
            retMap.put(column, "#".concat(column));
        });
        differenceColumn(retMap, context.getJobContext().getJobConfig());
        return retMap;
    }

    protected List<String> getColumnNames(BatchContext context) {
        List<String> columnNames = new ArrayList<>();
        Db transDb = context.getTransInfo().getSaveDb();
        PreparedStatement pStatement = null;
        JobConfigBean jobConfig = context.getJobContext().getJobConfig();
        // The statement is only prepared and never executed, so just the result metadata is read.
        String tableSql = "SELECT * FROM ".concat(SelectIntoUtil.getWriteTable(jobConfig)).concat(" limit 1");
        Connection connection = null;
        try {
            connection = transDb.getConnection();
            pStatement = connection.prepareStatement(tableSql);
            ResultSetMetaData metaData = pStatement.getMetaData();
            int size = metaData.getColumnCount();
            for (int i = 0; i < size; i++) {
                // JDBC column indexes start at 1, hence i + 1.
                columnNames.add(metaData.getColumnName(i + 1));
            }
        } catch (SQLException e) {
            SysExceptionEnum.SQL_ERROR.throwError(e, "获取目标库表字段出现异常");
        } finally {
            // The connection is closed even when prepareStatement or closing the statement failed.
            try {
                if (pStatement != null) {
                    pStatement.close();
                }
            } catch (SQLException e) {
                SysExceptionEnum.SQL_ERROR.throwError(e, "目标表字段获取成功，释放连接失败");
            } finally {
                closeConnection(connection);
            }
        }
        return columnNames;
    }

    protected void closeConnection(Connection conn) {
        // A null connection means opening it failed, so there is nothing to close.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                SysExceptionEnum.SQL_ERROR.throwError(e, "目标表字段获取成功，释放连接失败");
            }
        }
    }

}
