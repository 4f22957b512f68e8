/*
 * Holds a job's settings as plain fields plus two inherited maps, extended config and input data,
 * and fills gaps from system-wide defaults when asked. Numeric getters treat 0, and most string
 * getters treat null or empty, as unset; they then look the value up with getStrVal or getIntVal
 * under key 0L and cache it in the field, so later reads skip the lookup. initExtConfig merges
 * JSON from configPara into the extended map, so it must run after setConfigPara. The job code
 * falls back to the job_code entry of the input data.
 */
package com.calnotor.job.model;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.PropertiesJob;

import java.util.Map;

import org.springframework.util.StringUtils;

public class JobConfigBeanV2 extends JobConfigBase {

    String jobCode;
    String jobName;
    String jobType;

    String bizTimeCol;
    String bizUtcTimeCol;

    String keycol;
    String bizKeyCol;
    // 配置参数
    String configPara;
    // 任务完成操作配置
    String completeDb;
    String completeSuccessSql;
    String completeFailSql;
    // 写配置信息
    String writerPara;
    // 写sql配置信息
    String writerSqlstr;
    // 写数据对应的目标表
    String writerObjname;
    // 写数据连接池名称
    String writerDb;
    String readDb;
    String readObjName;
    String readSqlstr;
    String readPara;
    String initDb;
    String initSqlstr;
    // 是否跳过错误
    String skiperr;
    // 处理逻辑对象
    String process_objname;
    // 任务处理逻辑操作配置
    String process_para;
    String logLevel;
    /**
     * Zero means unset here, in batchNum and in the three thread-pool sizes, and the getters
     * replace it with the system default.
     */
    int saveCapacity;
    int batchNum;
    // 任务完成sql执行方式
    String completeExecMode = "1";
    String retryParamCols;

    /**
     * 线程池阻塞队列大小
     */
    int threadBlockingQueue;
    /**
     * 线程池最大线程数
     */
    int threadMaxPoolSize;
    /**
     * 线程池核心线程数
     */
    int threadCorePoolSize;
    /**
     * 事务记录数据库连接池
     */
    String transDb;
    /**
     * 事务记录数据表
     */
    String transTable;
    String transMode;
    /**
     * 默认事务管理
     */
    String transManager;
    /**
     * 指定重跑的事务id
     */
    long retryTransId;

    /**
     * Hands the map to JobConfigBase; this class reads no keys from it itself.
     */
    public JobConfigBeanV2(Map<String, Object> config) {
        super(config);
    }

    public void setExtConfig(Map<String, Object> config) {
        // Merges rather than replaces: keys absent from config stay, and keys present in both take
        // the new values.
        this.extConfig.putAll(config);
    }

    /**
     * 初始化扩展配置.
     * <p>
     * 将JSON格式的configPara合并到扩展配置中
     */
    public void initExtConfig() {
        String config=this.getConfigPara();
        // Only a JSON object is merged; a JSON array, plain text, null or empty string leaves
        // extConfig unchanged. Parsed keys overwrite entries of the same name, and a later
        // setExtConfig call can overwrite them in turn.
        if (!StringUtils.isEmpty(config) && JSONUtil.isJsonObj(config)) {
            this.extConfig.putAll(JSONUtil.parseObj(config));
        }

    }

    /**
     * 初始化输入参数.
     */
    public void initInputParam() {

    }

    public Map<String, Object> getExtConfig() {
        return this.extConfig;
    }


    public Map<String, Object> getInputData() {
        return this.inputData;
    }

    public void setInputData(Map<String, Object> inputData) {
        // Merges into the inherited map, as setExtConfig does, so earlier input keys not in this
        // map survive.
        this.inputData.putAll(inputData);
    }

    public String getJobCode() {
        // An empty code or the literal "0" counts as unset, so the code is re-read from input key
        // job_code with default "0"; while that key is missing, every call repeats the lookup.
        // Example: jobCode "0" and input {job_code: "A7"} set and keep "A7".
        if (StrUtil.isEmpty(jobCode)||"0".equals(jobCode)) {
            jobCode = MapUtil.getStr(getInputData(), "job_code", "0");
        }
        return jobCode;
    }


    public String getTrueJobCode() {
        // Joins name and code with a colon, e.g. name "sync" and code "A7" give "sync:A7"; a null
        // name appears as the text "null".
        return getJobName() + ":" + getJobCode();
    }


    public void setJobCode(String jobCode) {
        this.jobCode = jobCode;
    }


    public String getCompleteSuccessSql() {
        return completeSuccessSql;
    }

    public void setCompleteSuccessSql(String completeSuccessSql) {
        this.completeSuccessSql = completeSuccessSql;
    }

    public String getCompleteFailSql() {
        return completeFailSql;
    }

    public void setCompleteFailSql(String completeFailSql) {
        this.completeFailSql = completeFailSql;
    }


    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }


    public String getWriterObjname() {
        return this.writerObjname;
    }

    public void setWriterObjname(String writerObjname) {
        this.writerObjname = writerObjname;
    }


    public String getBizTimeCol() {
        return this.bizTimeCol;
    }

    public void setBizTimeCol(String bizTimeCol) {
        this.bizTimeCol = bizTimeCol;
    }

    public String getBizKeyCol() {
        return this.bizKeyCol;
    }

    /**
     * Returns bizKeyCol, which setKeycol also writes, so through these accessors keycol and
     * bizKeyCol are one setting.
     */
    public String getKeycol() {
        return this.bizKeyCol;
    }

    public void setKeycol(String keycol) {
        this.bizKeyCol = keycol;
    }

    public void setBizKeyCol(String bizKeyCol) {
        this.bizKeyCol = bizKeyCol;
    }

    public String getLogLevel() {
        // Loaded once from the system log_level default when null; an empty string is kept as set,
        // unlike the transaction getters, which also treat empty as unset.
        if (logLevel == null) {
            logLevel = getStrVal(0L, PropertiesJob.SYS_CONFIG.log_level);
        }
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getCompleteDb() {
        return this.completeDb;
    }

    public void setCompleteDb(String completeDbName) {
        this.completeDb = completeDbName;
    }

    public String getWriterDb() {
        return this.writerDb;
    }

    public void setWriterDb(String writerDbName) {
        this.writerDb = writerDbName;
    }

    public String getReadDb() {
        return this.readDb;
    }

    public void setReadDb(String readDbName) {
        this.readDb = readDbName;
    }

    public String getReadObjName() {
        return readObjName;
    }

    public void setReadObjName(String readObjName) {
        this.readObjName = readObjName;
    }

    public String getInitDb() {
        return this.initDb;
    }

    public void setInitDb(String initDbName) {
        this.initDb = initDbName;
    }

    public String getSkiperr() {
        return this.skiperr;
    }

    public void setSkiperr(String skiperr) {
        this.skiperr = skiperr;
    }

    public String getWriterSqlstr() {
        return this.writerSqlstr;
    }

    public void setWriterSqlstr(String writerSqlstr) {
        this.writerSqlstr = writerSqlstr;
    }

    public String getWriterPara() {
        return this.writerPara;
    }

    public void setWriterPara(String writerPara) {
        this.writerPara = writerPara;
    }

    public int getSaveCapacity() {
        // A configured 0 cannot be kept: it reads as unset and is replaced with the system
        // save_capacity default on first call.
        if (saveCapacity == 0) {
            saveCapacity = getIntVal(0L, PropertiesJob.SYS_CONFIG.save_capacity);
        }
        return saveCapacity;
    }

    public void setSaveCapacity(int saveCapacity) {
        this.saveCapacity = saveCapacity;
    }

    public int getBatchNum() {
        // Same rule as save capacity: e.g. setBatchNum(0) followed by getBatchNum returns the
        // system batch_num value and stores it.
        if (batchNum == 0) {
            batchNum = getIntVal(0L, PropertiesJob.SYS_CONFIG.batch_num);
        }
        return batchNum;
    }

    public void setBatchNum(int batchNum) {
        this.batchNum = batchNum;
    }

    public boolean isSkipErr() {
        // Only "Y" in any letter case enables skipping; null, "N" or "yes" all give false.
        if ("Y".equalsIgnoreCase(this.skiperr)) {
            return true;
        }
        return false;
    }

    public boolean isDebug() {
        // Compares the field itself rather than calling getLogLevel, so the system default counts
        // only after getLogLevel has loaded it; null gives false.
        if ("debug".equalsIgnoreCase(this.logLevel)) {
            return true;
        }
        return false;
    }

    public String getCompleteExecMode() {
        // Defaults to "1" from the field initializer; unlike the settings above, it has no system
        // fallback.
        return completeExecMode;
    }

    public void setCompleteExecMode(String completeExecMode) {
        this.completeExecMode = completeExecMode;
    }

    public String getReadSqlstr() {
        return readSqlstr;
    }

    public void setReadSqlstr(String readSqlstr) {
        this.readSqlstr = readSqlstr;
    }

    public String getReadPara() {
        return readPara;
    }

    public void setReadPara(String readPara) {
        this.readPara = readPara;
    }

    public String getConfigPara() {
        return configPara;
    }

    public void setConfigPara(String configPara) {
        this.configPara = configPara;
    }

    public String getTransDb() {
        // Null or empty is replaced by the system default transaction database name; transTable,
        // transMode and transManager follow the same pattern with their own defaults.
        if (StrUtil.isEmpty(transDb)) {
            transDb = getStrVal(0L, PropertiesJob.SYS_CONFIG.default_trans_db);
        }
        return transDb;
    }

    public void setTransDb(String transDb) {
        this.transDb = transDb;
    }

    public String getTransTable() {
        if (StrUtil.isEmpty(transTable)) {
            transTable = getStrVal(0L, PropertiesJob.SYS_CONFIG.default_trans_table);
        }
        return transTable;
    }

    public void setTransTable(String transTable) {
        this.transTable = transTable;
    }

    public String getTransMode() {
        if (StrUtil.isEmpty(transMode)) {
            transMode = getStrVal(0L, PropertiesJob.SYS_CONFIG.default_trans_mode);
        }

        return transMode;
    }

    public void setTransMode(String transMode) {
        this.transMode = transMode;
    }


    public String getTransManager() {
        if (StrUtil.isEmpty(transManager)) {
            transManager = getStrVal(0L, PropertiesJob.SYS_CONFIG.default_trans_manage);
        }
        return transManager;
    }

    public void setTransManager(String transManager) {
        this.transManager = transManager;
    }

    public long getRetryTransId() {
        return retryTransId;
    }

    public void setRetryTransId(long retryTransId) {
        this.retryTransId = retryTransId;
    }

    public String getInitSqlstr() {
        return initSqlstr;
    }

    public void setInitSqlstr(String initSqlstr) {
        this.initSqlstr = initSqlstr;
    }

    public int getThreadBlockingQueue() {
        if (threadBlockingQueue == 0) {
            // Resolved from the thread_blocking_queue system default when 0 and then cached; the
            // core and max sizes below are resolved the same way, each on its own.
            threadBlockingQueue = getIntVal(0L, PropertiesJob.SYS_CONFIG.thread_blocking_queue);
        }

        return threadBlockingQueue;
    }

    public void setThreadBlockingQueue(int threadBlockingQueue) {
        this.threadBlockingQueue = threadBlockingQueue;
    }

    public int getThreadMaxPoolSize() {
        if (threadMaxPoolSize == 0) {
            threadMaxPoolSize = getIntVal(0L, PropertiesJob.SYS_CONFIG.thread_max_poolSize);
        }

        return threadMaxPoolSize;
    }

    public void setThreadMaxPoolSize(int threadMaxPoolSize) {
        this.threadMaxPoolSize = threadMaxPoolSize;
    }

    public int getThreadCorePoolSize() {
        if (threadCorePoolSize == 0) {
            threadCorePoolSize = getIntVal(0L, PropertiesJob.SYS_CONFIG.thread_core_poolSize);
        }

        return threadCorePoolSize;
    }

    public void setThreadCorePoolSize(int threadCorePoolSize) {
        this.threadCorePoolSize = threadCorePoolSize;
    }

    public String getProcess_objname() {
        return process_objname;
    }

    public void setProcess_objname(String process_objname) {
        this.process_objname = process_objname;
    }

    public String getProcess_para() {
        return process_para;
    }

    public void setProcess_para(String process_para) {
        this.process_para = process_para;
    }
}
