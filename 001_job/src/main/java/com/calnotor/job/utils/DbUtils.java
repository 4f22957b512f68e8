/*
 * Reads and writes job data through Hutool Db. The readers stream each result row as a Map into a
 * consumer: pageRead walks numbered pages, readByLimit walks key ranges and queryByNotPaging runs
 * one unpaged query. Their JobContext overloads first splice #key values into the SQL with
 * replaceSql and feed rows to the context through getConsumer. The readers also hand the shared
 * readCompleteResult map to the consumer as an end marker. The other methods run statements,
 * ClickHouse OPTIMIZE commands and a table-existence check.
 */
package com.calnotor.job.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.AbstractDb;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.GlobalDbConfig;
import cn.hutool.db.Page;
import cn.hutool.db.handler.EntityListHandler;
import cn.hutool.db.handler.HandleHelper;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.ConfigTools;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class DbUtils {
    /**
     * End-of-data marker passed to consumers. getConsumer recognises it by reference, so another
     * map with the same content is treated as an ordinary row.
     */
    public static final Map<String,Object>   readCompleteResult  = MapUtil.of("readComplete","y");
    /**
     * @param  db
     * @param  pageSize
     * @param  sql
     * @param  param
     * @param  consumer
     */
    public static void pageRead(Db db, int pageSize, String sql, Map<String, Object> param,
                                Consumer<Map<String, Object>> consumer) {
        //分页查询
        Page page = new Page(0, pageSize);
        try {
            // Page numbers start at 0, and the loop stops on the first page with no rows or fewer
            // than pageSize rows. Example: pageSize 1000 and 2500 rows give pages of 1000, 1000
            // and 500, which takes three queries. Exactly 2000 rows need a third, empty query to
            // stop.
            for (int i = 0; ; i++) {
                page.setPageNumber(i);
                //执行sql
                Integer queryNum = db
                        .page(sql, page, rs -> {
                                  ResultSetMetaData meta = rs.getMetaData();
                                  int columnCount = meta.getColumnCount();
                                  int row = 0;
                                  while (rs.next()) {
                                      //处理行数据
                                      Entity entity = HandleHelper
                                              .handleRow(columnCount, meta, rs, true);
                                      //转换到transData
                                      consumer.accept(entity);
                                      row++;
                                  }

                                  //标记变量最后处理完成
                                  consumer.accept(readCompleteResult);
                                  return row;
                              }, param);
                //判断总数是否已经为0
                if (queryNum.intValue() == 0) {
                    break;
                } else {
                    //每次都读取 设定数量的数据，如果已经<设定数量，退出循环
                    if (queryNum.intValue() < pageSize) {
                        break;
                    } else {
                        //pageSize 一致的话 继续查询
                        continue;
                    }
                }
            }
        } catch (SQLException th) {
            SysExceptionEnum.SQL_ERROR.throwError(th, sql);
        }
    }
    /**
     * Splices values into the SQL text: for each key k, every literal '#k' is replaced by the
     * value's string form, and a null value removes the placeholder. Example: {id=7} turns 'where
     * id = #id' into 'where id = 7'. Values are not quoted, and placeholders without a matching
     * key stay as they are.
     */
    public static String replaceSql(String readSqlStr,Map<String,Object>  param){
        // Longer keys go first, so "#id" is not replaced inside "#idx".
        for (String key : CollUtil.sort(param.keySet(), Comparator.comparing(String::length).reversed())) {
            String replaceKey = "#".concat(key);
            String val = MapUtil.getStr(param,key);
            if(val == null){
                val ="";
            }
            readSqlStr = readSqlStr.replace(replaceKey,val);
        }
        return readSqlStr;
    }

    /**
     * 获取处理后的consumer
     * @param context
     *
     * @return
     */
    public static Consumer<Map<String, Object>> getConsumer(JobContext context) {
        // Feeds each row to context.handleRow. InterruptedException becomes OPER_INTERRUPTED, a
        // ServiceException passes through unchanged, and any other exception is wrapped as
        // UNKNOWN.
        return rowData ->{
            try {
                //结束标记不交给 handleRow 处理
                if(rowData != DbUtils.readCompleteResult){
                    context.handleRow(rowData);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                SysExceptionEnum.OPER_INTERRUPTED
                        .throwError(e, "处理行数据");
            } catch (Exception e) {
                if(e instanceof ServiceException){
                    throw e;
                }
                SysExceptionEnum.UNKNOWN
                        .throwError(e, "处理行数据");
            }
        };
    }
    /**
     * 分页查询数据
     * @param  db
     * @param  readSqlStr
     * @param  param
     * @param  context
     */
    public static void pageRead(Db db, String readSqlStr, Map<String, Object> param, JobContext context)  {
        //通用方法
        readSqlStr = replaceSql(readSqlStr, param);
        // Batch size comes from the job's read_size setting. The same param map serves both the
        // #key splicing above and the query's named parameters.
        int pageSize = PropertiesJob.JOB_CONFIG.read_size.getConfigByInt(context);

        pageRead(db, pageSize, readSqlStr, param, getConsumer(context));
    }
    /**
     * 根据limit  order方式进行 分批读取
     * @param db
     * @param readSqlStr 需要包含 {limitOrderCond}  limit 2=2  order by 是必须的
     * @param param
     * @param context
     */
    public static void readByLimit(Db db,String readSqlStr,Map<String,Object> param,JobContext context){
        //通用方法
        readSqlStr = replaceSql(readSqlStr, param);
        int pageSize = PropertiesJob.JOB_CONFIG.read_size.getConfigByInt(context);
        String orderKey = context.getJobConfig().getBizKeyCol();
        if(StrUtil.isEmpty(orderKey)){
            SysExceptionEnum.PARAM_ERROR.throwThisException("读取数据","KeyCol","不能为空");
        }
        readByLimit(db, pageSize,orderKey, readSqlStr, param, getConsumer(context));
    }
    /**
     * 按 orderKey 递增条件分批读取，每批从上一批最后一行的 orderKey 之后开始
     * @param db
     * @param pageSize
     * @param orderKey 排序字段
     * @param sql 必须包含 {limitOrderCond} 占位符
     * @param param 参数
     * @param consumer 消费函数
     */
    public static void readByLimit(Db db, int pageSize,String orderKey, String sql, Map<String, Object> param,
                                Consumer<Map<String, Object>> consumer){
        //分页查询
        Page page = new Page(0, pageSize);
        String  limitOrderCondSite = "{limitOrderCond}";
        // Each pass rewrites this placeholder with a key condition, so SQL without it is rejected.
        if(!sql.contains(limitOrderCondSite)){
            SysExceptionEnum.PARAM_ERROR.throwThisException("limit读取数据","sql语句","必须定义limitOrderCond的占位符");
        }
        String limitOrderCond = "2=2";
        Map<String, String> orderValue = new HashMap<>();
        try {
            // Batches by key, not by page number: page stays at 0, so each pass asks for the first
            // pageSize rows whose key is above the last key seen. The SQL must sort by orderKey
            // ascending and keys must be unique, since '>' excludes rows that share the boundary
            // key. Example: pageSize 500 and keys 1 to 1200 give 1-500; then key > 500 gives
            // 501-1000; then key > 1000 gives 200 rows, which ends the loop.
            for (int i = 0; ; i++) {
                //处理追加条件  第一次 强制使用 2=2
                if(i != 0){
                    limitOrderCond = orderKey +" > :limitOrderValue";
                    // Adds limitOrderValue to the caller's param map, which keeps that entry after
                    // the call. The value is the last row's key as a string, overwritten row by
                    // row at the put below.
                    param.put("limitOrderValue", orderValue.get(orderKey));
                }
                String querySql = sql.replace(limitOrderCondSite,limitOrderCond);
                //执行sql
                List<Entity> dataList = db
                                .page(querySql, page, new EntityListHandler(true), param);
                Integer queryNum = dataList.size();
                for (Entity data : dataList) {
                    orderValue.put(orderKey,data.getStr(orderKey));
                    consumer.accept(data);
                }

                //判断总数是否已经为0
                if (queryNum.intValue() == 0) {
                    break;
                } else {
                    //每次都读取 设定数量的数据，如果已经<设定数量，退出循环
                    if (queryNum.intValue() < pageSize) {
                        break;
                    } else {
                        //pageSize 一致的话 继续查询
                        continue;
                    }
                }
            }
        } catch (SQLException th) {
            SysExceptionEnum.SQL_ERROR.throwError(th, sql);
        }
        //标记变量最后处理完成
        consumer.accept(readCompleteResult);
    }
    /**
     * 不要进行分页查询
     * @param  db
     * @param  readSqlStr
     * @param  param
     * @param  context
     */
    public static void readNotPaging(Db db, String readSqlStr, Map<String, Object> param, JobContext context)  {
        //通用方法
        readSqlStr = replaceSql(readSqlStr, param);
        queryByNotPaging(db, readSqlStr, param, getConsumer(context));
    }
    /**
     * 不进行分页查询数据
     * @param  db
     * @param  sql
     * @param  param
     * @param  consumer
     */
    public static void queryByNotPaging(Db db, String sql, Map<String, Object> param,
                                        Consumer<Map<String, Object>> consumer) {
        try {
                //执行sql
            db.query(sql, rs -> {
                        ResultSetMetaData meta = rs.getMetaData();
                        int columnCount = meta.getColumnCount();
                        int row = 0;
                        while (rs.next()) {
                            //处理行数据
                            Entity entity = HandleHelper
                                    .handleRow(columnCount, meta, rs, true);
                            //转换到transData
                            consumer.accept(entity);
                            row++;
                        }

                        //标记变量最后处理完成
                        consumer.accept(readCompleteResult);
                        return row;
                    }, param);

        } catch (Exception th) {
            // An exception wrapping a ServiceException is rethrown as that cause rather than
            // reported as SQL_ERROR.
            if(th.getCause() instanceof  ServiceException){
                throw  (ServiceException)th.getCause();
            }
            SysExceptionEnum.SQL_ERROR.throwError(th, sql);
        }
    }
    /**
     * 执行下sql
     * @param  db
     * @param  sqlStr
     * @param  context
     * @throws Exception
     */
    public static void execute(Db db, String sqlStr, JobContext context) throws Exception {
        // Binds the job configuration's input data as parameters. The SQL text does not go through
        // replaceSql.
        db.execute(sqlStr, context.getJobConfig().getInputData());
    }

    /**
     * 校验当前表是否存在
     * @param  dbName
     * @param  tableName
     *
     * @return
     */
    public static boolean checkTableIsExist(String dbName,String tableName){

        // Matches on table name only, with no schema condition, so a same-named table in any
        // schema listed in information_schema makes the result true. dbName only picks the
        // connection through DbFactory.
        String sql = "SELECT COUNT(*) FROM information_schema.TABLES WHERE table_name =?";
        try {

            Number totalTable = DbFactory.getDb(dbName).queryNumber(sql, tableName);
            if (totalTable.longValue() <= 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            SysExceptionEnum.SQL_ERROR
                    .throwThisException(e, "分片读取任务在进行初始化时出现错误");
        }

        return false;
    }
    /**
     * clickhouse 进行合并
     * @param  context
     * @param  db
     */
    public static void runClickhouseOptimize(BatchContext context, AbstractDb db){
       runClickhouseOptimize(context.getJobContext().getJobConfig(),db);
    }
    /**
     * Runs only when the optimize write parameter is 'Y' in any case, with 'Y' passed as the
     * fallback. Example: table events with optimize_partition p1 yields 'OPTIMIZE TABLE events
     * PARTITION p1 FINAL'. Without a partition it yields 'OPTIMIZE TABLE events FINAL'.
     */
    public static void runClickhouseOptimize(JobConfigBean jobConfig,AbstractDb db){
        String hasOptimize = jobConfig.getWriteParaByKey(PropertiesJob.JOB_CONFIG.optimize.getKey(), "Y");
        if("Y".equalsIgnoreCase(hasOptimize)){
            //执行合并操作   optimize table table_name;
            String table = jobConfig.getWriteTable();
            String optSql = "OPTIMIZE TABLE "+table;
            //判断是否 设定了分区
            String partition = jobConfig.getWriteParaByKey(PropertiesJob.JOB_CONFIG.optimize_partition.getKey(), "");
            if(!StrUtil.isEmpty(partition)) {
                optSql += " PARTITION " + partition;
            }

            optSql +=  " FINAL";
            executeSql(jobConfig,db,optSql,null);
        }
    }

    public static void  executeSql(BatchContext bCtx,AbstractDb db,String sql,Map<String,Object> param){
        executeSql(bCtx.getJobContext().getJobConfig(),db,sql,param);
    }
    /**
     * 执行sql
     * @param jobConfig
     * @param db
     * @param sql
     * @param param 参数的值  如果#param 是接口的 则不处理
     */
    public static void  executeSql(JobConfigBean jobConfig,AbstractDb db,String sql,Map<String,Object> param){
        // Rejects a null Db or empty SQL through Hutool Assert. A null param becomes an empty map,
        // which is passed both to ConfigTools.replace and to execute.
        Assert.notNull(db,"数据执行的Db不能为空");
        Assert.notEmpty(sql,"sql语句不能为空");
        if(param == null){
            param = new HashMap<>();
        }
        sql = ConfigTools.replace(param,sql);

        // Generated-key return is a process-wide Hutool setting. It is turned off for this
        // statement and set back to true in finally, even when execution fails and whatever its
        // earlier value. Other threads using Hutool Db see it off in the meantime.
        GlobalDbConfig.setReturnGeneratedKey(false);
        FutureJobLog.info("sql:[{0}] 参数:{1}",sql,param);
        try {
            db.execute(sql,param);
        } catch (SQLException throwables) {
            SysExceptionEnum.SQL_ERROR.throwError(throwables,"执行SQL:"+sql);
        } finally {
            GlobalDbConfig.setReturnGeneratedKey(true);
        }
    }

}
