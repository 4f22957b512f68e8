/*
 * Reads table rows incrementally, building the SQL condition from the last batch record so that a
 * scheduled run resumes where the previous one stopped. handle merges config, sharding info and
 * the batch record into a named-parameter map. It picks a condition from genWhere, or from
 * genRetryWhere on retry, puts it in place of {trans} in the configured SQL, and hands the query
 * to DbUtils for paged or unpaged reading. CONFIG supplies the read-mode settings and READ_MODE
 * names their integer values. In combined time-and-key mode a normal run issues two queries one
 * after the other.
 */
package com.calnotor.job.component.handle.input;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.json.JSONUtil;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConfigParam;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.spi.Input;
import com.calnotor.job.utils.DbUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

public class TableInput implements Input {

    // 读取模式（按时间戳，按主键，按时间戳+主键）
    public enum CONFIG implements JobConfigParam {
        /**
         * Both settings default to 2, the combined time-and-key mode.
         */
        retry_read_mode(
            "retry_read_mode",
            "重试时的读取模式 0-按时间戳 1- 按主键 2- 按时间戳和主键",
            "2"),

        read_mode(
            "read_mode",
            "读取模式 0-按时间戳 1- 按主键 2- 按时间戳和主键",
            "2");

        /**
         * These fields are returned by getKey, getDesc and getDefaultVal. namespace places both
         * keys in the READ configuration namespace.
         */
        String key;
        String desc;
        String defaultVals;

        CONFIG(String key, String desc, String defaultVals) {
            this.key = key;
            this.desc = desc;
            this.defaultVals = defaultVals;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getDesc() {
            return desc;
        }

        public String getPreParaStr() {
            return null;
        }

        @Override
        public String getDefaultVal() {
            return defaultVals;
        }

        @Override
        public PropertiesJob.CONFIG_NAMESPACE namespace() {
            return PropertiesJob.CONFIG_NAMESPACE.READ;
        }
    }

    /**
     * Integer values compared with the result of read_mode and retry_read_mode in genWhere and
     * genRetryWhere.
     */
    public interface READ_MODE {
        int byTime = 0; // 按时间戳模式
        int byKey = 1; // 按主键模式
        int byTimeAndKey = 2; // 按时间戳+主键模式
    }

    @Override
    public void handle(JobContext context) {
        JobConfigBean jobConfig = context.getJobConfig();

        // Later putAll calls override earlier keys, so precedence rises from readPara through
        // ExtConfig, InputData and sharding info to the batch record fields.
        Map<String, Object> param = new HashMap<String, Object>();

        // ReadPara
        String readPara = jobConfig.getReadPara();
        if (!StrUtil.isEmpty(readPara)) {
            param.putAll(JSONUtil.parseObj(readPara));
        }

        // ExtConfig
        param.putAll(context.getJobConfig().getExtConfig());

        // InputData
        param.putAll(context.getJobConfig().getInputData());

        // 取出需要执行的数据库
        String dbName = jobConfig.getReadDb();

        // 取出SQL
        String readSqlStr = jobConfig.getReadSqlstr();

        //取出数据库连接
        Db db = DbFactory.getDb(dbName);

        // The placeholder is required because the generated condition is spliced in by plain text
        // replacement, once for each query issued.
        if (!readSqlStr.contains("{trans}")) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式", "定义的SQL语句中", "必须包含[{trans}]");
        }

        if (context.getShardingInfo() != null) {
            param.putAll(JSONUtil.parseObj(context.getShardingInfo()));
        }

        String dateType = jobConfig.getBizDateType();

        // sourceDateType in configPara overrides bizDateType as the type of the source column. It
        // matters only when bizDateType is Utc, where it decides whether the stored timestamp is
        // compared as a number or as a formatted date-time string.
        Object sourceDateType = JSONUtil.parseObj(context.getJobConfig().getConfigPara()).get("sourceDateType");

        String sourceDateTypeStr = jobConfig.getBizDateType();

        if (sourceDateType != null) {
            sourceDateTypeStr = String.valueOf(sourceDateType);
        }


        // 当前作业最后一次跑批结果
        JobTrans trans = context.getStartTransInfo();

        String timeCol = jobConfig.getBizDateCol();
        String keyCol = jobConfig.getBizDataKeyCol();

        // Read once and used both to build the condition and to decide whether the second query
        // runs.
        int readMode = TableInput.CONFIG.read_mode.getConfigByInt(context);

        String where;
        // With no previous batch record the condition is 1=1, so the whole table is read and no
        // batch fields are added to the parameters.
        if (trans != null) {
            param.putAll(JSONUtil.parseObj(trans));
            // A retry re-reads the last batch's begin-to-end range inclusively instead of
            // continuing after it.
            if (context.isRetry()) {
                Integer retryReadMode = TableInput.CONFIG.retry_read_mode.getConfigByInt(context);
                // When getConfigByInt yields null for retry_read_mode, the normal read_mode is
                // used.
                if (retryReadMode == null) {
                    retryReadMode = readMode;
                }
                /**
                 * 重试时按上次跑批的起止范围重新读取
                 */
                where = genRetryWhere(timeCol, dateType, sourceDateTypeStr, keyCol, trans, retryReadMode);
            } else {
                /*
                  正常调度，从上次跑批的截至点开始读取更多的数据
                  读取模式：0-读取模式：按时间戳  1- 按主键 2- 按时间戳和主键
                  默认为2
                 */
                where = genWhere(timeCol, dateType, sourceDateTypeStr, keyCol, trans, readMode, true);
            }
        } else {
            where = "1=1";
        }

        // String.replace substitutes every occurrence of {trans}.
        String sql = readSqlStr.replace("{trans}", where);
        // 默认是分页
        String paging = JSONUtil.parseObj(jobConfig.getConfigPara()).getStr("paging");
        // Paging is on unless configPara's paging value is N in any letter case; an absent or
        // empty value counts as on.
        boolean pagingTag = StringUtils.isEmpty(paging) || !"N".equalsIgnoreCase(paging);
        if (pagingTag) {
            // 分页读取
            DbUtils.pageRead(db, sql, param, context);
        } else {
            // 不分页读取
            DbUtils.readNotPaging(db, sql, param, context);
        }

        // 按时间戳和主键模式下，再读取时间大于上次截止时间的数据
        if (!context.isRetry() && trans != null && readMode == READ_MODE.byTimeAndKey) {
            where = genWhere(timeCol, dateType, sourceDateTypeStr, keyCol, trans, readMode, false);
            // Second pass of the time-and-key mode. The first query covered rows sharing the last
            // end time with a larger key, and this one covers rows with a strictly later time.
            // Together they resume right after the time-and-key position where the previous batch
            // stopped. Example: end time T and end key 50 give time = T and key > :transEndKey,
            // then time > T.
            sql = readSqlStr.replace("{trans}", where);

            if (pagingTag) {
                // 分页读取
                DbUtils.pageRead(db, sql, param, context);
            } else {
                // 不分页读取
                DbUtils.readNotPaging(db, sql, param, context);
            }
        }
    }

    /**
     * For numeric time columns: when the source type is Time, the begin and end timestamps become
     * Date values formatted as date-time strings; otherwise the raw long values are quoted into
     * the range.
     */
    private String genRetryWhereByUtcTimeCol(String sourceDateType, String utcTimeCol, JobTrans trans) {
        /**
         * 源数据时间类型为时间字符串时，按格式化后的时间生成条件
         */
        if (sourceDateType.equalsIgnoreCase("Time")) {
            return genRetryWhere(utcTimeCol, DateUtil.formatDateTime(new Date(trans.getTransBeginTimestamp())), DateUtil.formatDateTime(new Date(trans.getTransEndTimestamp())));
        }
        return genRetryWhere(utcTimeCol, trans.getTransBeginTimestamp(), trans.getTransEndTimestamp());
    }

    /**
     * Uses the Date fields transBeginTime and transEndTime rather than the timestamps.
     */
    private String genRetryWhereByTimeCol(String timeCol, JobTrans trans) {
        return genRetryWhere(timeCol, DateUtil.formatDateTime(trans.getTransBeginTime()), DateUtil.formatDateTime(trans.getTransEndTime()));
    }

    /**
     * The bounds are bound through the named parameters :transBeginKey and :transEndKey, which
     * resolve from the batch record fields merged into the parameter map in handle. The null
     * checks reject a record without a key range.
     */
    private String genRetryWhereByKeyCol(String keyCol, JobTrans trans) {
        if (trans.getTransBeginKey() == null) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("生成条件", keyCol, "开始值不能为空");
        }

        if (trans.getTransEndKey() == null) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("生成条件", keyCol, "截止值不能为空");
        }
        return keyCol + " >= :transBeginKey and " + keyCol + " <= :transEndKey";
    }

    /**
     * Builds an inclusive range with both bounds quoted; for example, column ts with 1000 and 2000
     * gives ts >= '1000' and ts <= '2000'.
     */
    private String genRetryWhere(String col, Object startVal, Object endVal) {
        if (startVal == null) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("生成条件", col, "开始值不能为空");
        }

        if (endVal == null) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("生成条件", col, "截止值不能为空");
        }
        return col + " >= '" + startVal + "' and " + col + " <= '" + endVal + "'";
    }

    /**
     * 重试时的查询条件
     */
    private String genRetryWhere(String time, String dateType, String oriDateType, String keyCol, JobTrans trans, int readMode) {
        String where = null;

        // byTime needs dateType Time or Utc; any other type raises PARAM_ERROR.
        if (readMode == READ_MODE.byTime) {
            if (dateType.equalsIgnoreCase("Time")) {
                // 时间类型方式
                where = "(" + genRetryWhereByTimeCol(time, trans) + ")";
            } else if (dateType.equalsIgnoreCase("Utc")) {
                // 数字类型方式
                where = "(" + genRetryWhereByUtcTimeCol(oriDateType, time, trans) + ")";
            } else {
                SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按时间", "job", "必须配置数据的时间列");
            }
        }

        if (readMode == READ_MODE.byKey) {
            if (!StrUtil.isEmpty(keyCol)) {
                // 主键
                where = "(" + genRetryWhereByKeyCol(keyCol, trans) + ")";
            } else {
                SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按主键", "job", "必须配置数据的主键列");
            }
        }

        // Combined retry joins the time range and the key range with and, so only rows inside both
        // are re-read.
        if (readMode == READ_MODE.byTimeAndKey) {
            // 时间和主键
            if (dateType.equalsIgnoreCase("Time")) {
                // 时间类型方式
                where = "(" + genRetryWhereByTimeCol(time, trans) + " and " + genRetryWhereByKeyCol(keyCol, trans) + ")";
            } else if (dateType.equalsIgnoreCase("Utc")) {
                // 数字类型方式
                where = "(" + genRetryWhereByUtcTimeCol(oriDateType, time, trans) + " and " + genRetryWhereByKeyCol(keyCol, trans) + ")";
            } else {
                SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按时间和主键", "job", "必须配置数据的时间列和主键列");
            }
        }

        return where;
    }

    /*
     * 处理正常读取的数据
     * ibFirst 是否为第一次读取
     */
    private String genWhere(String time, String dateType, String oriDateType, String keyCol, JobTrans trans, int readMode, boolean ibFirst) {
        // Conditions compare strictly against the last end point, so rows already read are
        // skipped. In byTime mode a row whose time equals the last end time is not read again.
        String where = null;
        if (readMode == READ_MODE.byTime) {
            if (dateType.equalsIgnoreCase("Time")) {
                // 时间类型方式
                where = time + " > '" + DateUtil.formatDateTime(trans.getTransEndTime()) + "'";
            } else if (dateType.equalsIgnoreCase("Utc")) {
                // 数字类型方式
                if (oriDateType.equalsIgnoreCase("Time")) {
                    where = time + " > '" + DateUtil.formatDateTime(new Date(trans.getTransEndTimestamp())) + "'";
                } else {
                    where = time + " > " + trans.getTransEndTimestamp();
                }
            } else {
                SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按时间", "job", "必须配置数据的时间列");
            }
        }

        // Only the last end key matters here, bound as :transEndKey from the batch record.
        if (readMode == READ_MODE.byKey) {
            if (!StrUtil.isEmpty(keyCol)) {
                where = keyCol + " > :transEndKey";
            } else {
                SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按主键", "job", "必须配置数据的主键列");
            }
        }

        // The combined mode needs both the time column and the key column, and checks them before
        // branching.
        if (readMode == READ_MODE.byTimeAndKey) {

            // 时间和主键
            if (StrUtil.isEmpty(time) || StrUtil.isEmpty(keyCol)) {
                SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按主键+时间模式", "job", "必须配置数据的主键列和utcTimeCol取时间");
            }

            // First pass: rows at exactly the last end time whose key is greater than the last end
            // key.
            if (ibFirst) {
                if (dateType.equalsIgnoreCase("Utc")) {
                    // 数字类型方式
                    if (oriDateType.equalsIgnoreCase("Time")) {
                        where = time + " = '" + DateUtil.formatDateTime(new Date(trans.getTransEndTimestamp())) + "' and " + keyCol + " > :transEndKey";
                    } else {
                        where = time + " = " + trans.getTransEndTimestamp() + " and " + keyCol + " > :transEndKey";
                    }
                } else if (dateType.equalsIgnoreCase("Time")) {
                    // 时间类型方式
                    where = time + " = '" + DateUtil.formatDateTime(trans.getTransEndTime()) + "' and " + keyCol + " > :transEndKey";
                } else {
                    SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按时间和主键", "job", "必须配置数据的时间列和主键列");
                }
            } else {
                // Second pass: rows strictly after the last end time, whatever their key.
                if (dateType.equalsIgnoreCase("Utc")) {
                    // 数字类型方式
                    if (oriDateType.equalsIgnoreCase("Time")) {
                        where = time + " >'" + DateUtil.formatDateTime(new Date(trans.getTransEndTimestamp())) + "'";
                    } else {
                        where = time + " > " + trans.getTransEndTimestamp();
                    }
                } else if (dateType.equalsIgnoreCase("Time")) {
                    // 时间类型方式
                    where = time + " > '" + DateUtil.formatDateTime(trans.getTransEndTime()) + "'";
                } else {
                    SysExceptionEnum.PARAM_ERROR.throwThisException("使用表读取模式-按时间和主键", "job", "必须配置数据的时间列");
                }
            }
        }

        return where;
    }
}
