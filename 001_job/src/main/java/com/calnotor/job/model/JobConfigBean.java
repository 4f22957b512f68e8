/*
 * Holds one job's read, write, transaction and thread settings, and resolves keyed parameters
 * through layered lookups. The text parameters configPara, readPara and writerPara are parsed into
 * JSON objects on first use and cached, while extConfig and inputData are maps that setters merge
 * into rather than replace. initExtConfig should run after configPara is set: it merges configPara
 * into extConfig, fills the batch, transaction and thread fields from extConfig with system
 * defaults from PropertiesJob.SYS_CONFIG, then copies extConfig into inputData. Read lookups try
 * inputData, then extConfig, then readPara, whereas write lookups try writerPara first and then
 * extConfig.
 */
package com.calnotor.job.model;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.PropertiesJob;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * 作业配置
 *
 */
@SuppressWarnings({"serial"})
public class JobConfigBean implements Serializable {

    /**
     * 作业编码
     */
    String jobCode;
    // Combined with jobCode by getTrueJobCode as "name:code".
    String jobName;
    /**
     * 作业类型
     */
    String jobType;
    /**
     * 业务时间列
     */
    String bizTimeCol;
    /**
     * utc 时间列
     */
    String bizUtcTimeCol;

    /**
     * 业务主键
     */
    String keycol;

    /**
     * 业务唯一键列,如pos系列单号字段
     */
    String bizKeyCol;

    /**
     * 作业通用配置参数
     */
    String configPara;
    
    /**
     * 作业幂等环节库
     */
    String completeDb;

    /**
     * 作业幂等环节成功SQL
     */
    String completeSuccessSql;

    /**
     * 作业幂等环节异常SQL
     */
    String completeFailSql;
    /**
     * 作业幂等环节执行方式
     */
    String completeExecMode = "1";

    String writerSqlstr;

    // Raw writer parameter text, parsed by getWriterParaJson into writerParaJson; setWriterPara
    // clears that cache.
    String writerPara;
    /**
     * 写入配置参数
     */
    JSONObject writerParaJson;

    /**
     * 写入目标对象
     */
    String writerObjname;

    /**
     * 写入目标库
     */
    String writerDb;

    /**
     * 数据来源库
     */
    String readDb;

    /**
     * 读取数据对象
     */
    String readObjName;

    String readSqlstr;

    // Raw read parameter text, parsed on first use by getReadParaJson and cached in readParaJson.
    String readPara;
    /**
     * 读取配置参数
     */
    JSONObject readParaJson;

    /**
     * 通用配置参数
     */
    JSONObject configParaJson;

    /**
     * 初始化执行库
     */
    String initDb;

    /**
     * 初始化执行SQL
     */
    String initSqlstr;

    /**
     * 跳过执行异常
     */
    String skiperr;

    String process_objname;

    String process_para;

    /**
     * 日志详细度
     */
    String logLevel;

    /**
     * 暂存保存数据数
     */
    int saveCapacity;

    /**
     * 批次处理数据数
     */
    int batchNum;


    String retryParamCols;

    /**
     * 阻塞队列容量
     */
    int threadBlockingQueue;
    /**
     * 线程最大数量
     */
    int threadMaxPoolSize;
    /**
     * 线程核心数量
     */
    int threadCorePoolSize;

    /**
     * 事务库
     */
    String transDb;
    /**
     * 事务处理表
     */
    String transTable;
    /**
     * 事务锁表处理方式
     */
    String transMode;

    /**
     * 事务管理器
     */
    String transManager;

    /**
     * 源与目标类Column的映射
     */
    Map<String,String> sqlColumnRelationMap;

    /**
     * 事务处理标识id
     */
    long transId;

    /**
     * 重试事务Id
     */
    long retryTransId;
    /**
     * 作业扩展配置与自定义参数，读取时优先级高于 readPara
     */
    Map<String, Object> extConfig = new HashMap<>();
    /**
     * 作业输入参数
     */
    Map<String,Object> inputData = new HashMap<>();

    // Unlike extConfig and inputData, this map is replaced by its setter rather than merged, so
    // the bean holds the caller's own map instance.
    Map<String,Object> transfomMap = new HashMap<>();

    // Merges rather than replaces, so earlier entries survive unless config repeats their keys;
    // HashMap.putAll throws NullPointerException on a null argument.
    public void setExtConfig(Map<String, Object> config) {
        extConfig.putAll(config);
    }

    /**
     * 初始化扩展配置json.
     * 作业配参若不是json 格式，则不设置
     */
    public void initExtConfig() {
        // Only a JSON object is merged; a JSON array or plain text is skipped. Merged entries
        // overwrite any extConfig entries with the same keys.
        String config = this.getConfigPara();
        if (!StringUtils.isEmpty(config) && JSONUtil.isJsonObj(config)) {
            extConfig.putAll(JSONUtil.parseObj(config));
        }

        // Each field takes the extConfig value under its SYS_CONFIG key, or the system default
        // when absent; MapUtil.getInt converts a string such as "500" to 500.
        batchNum = MapUtil.getInt(extConfig, PropertiesJob.SYS_CONFIG.batch_num.getKey(),
                PropertiesJob.SYS_CONFIG.batch_num.getIntVal(0L));
        saveCapacity = MapUtil.getInt(extConfig, PropertiesJob.SYS_CONFIG.save_capacity.getKey(),
                PropertiesJob.SYS_CONFIG.save_capacity.getIntVal(0L));
        logLevel = MapUtil.getStr(extConfig, PropertiesJob.SYS_CONFIG.log_level.getKey(),
                PropertiesJob.SYS_CONFIG.log_level.getVal(0L));
        transDb = MapUtil.getStr(extConfig, PropertiesJob.SYS_CONFIG.default_trans_db.getKey(),
                PropertiesJob.SYS_CONFIG.default_trans_db.getVal(0L));
        transTable = MapUtil.getStr(extConfig, PropertiesJob.SYS_CONFIG.default_trans_table.getKey(),
                PropertiesJob.SYS_CONFIG.default_trans_table.getVal(0L));
        transMode = MapUtil.getStr(extConfig, PropertiesJob.SYS_CONFIG.default_trans_mode.getKey(),
                PropertiesJob.SYS_CONFIG.default_trans_mode.getVal(0L));
        transManager = MapUtil.getStr(extConfig, PropertiesJob.SYS_CONFIG.default_trans_manage.getKey(),
                PropertiesJob.SYS_CONFIG.default_trans_manage.getVal(0L));
        threadBlockingQueue = MapUtil.getInt(extConfig, PropertiesJob.SYS_CONFIG.thread_blocking_queue.getKey(),
                PropertiesJob.SYS_CONFIG.thread_blocking_queue.getIntVal(0L));
        threadMaxPoolSize = MapUtil.getInt(extConfig, PropertiesJob.SYS_CONFIG.thread_max_poolSize.getKey(),
                PropertiesJob.SYS_CONFIG.thread_max_poolSize.getIntVal(0L));
        threadCorePoolSize = MapUtil.getInt(extConfig, PropertiesJob.SYS_CONFIG.thread_core_poolSize.getKey(),
                PropertiesJob.SYS_CONFIG.thread_core_poolSize.getIntVal(0L));

        // Runs last so inputData also receives the entries just merged from configPara.
        initInputParam();
    }

    /**
     * 初始化inputData
     */
    public void initInputParam() {

        // Existing inputData entries with the same keys are overwritten by extConfig values, so a
        // value set earlier through setInputData can be replaced here.
        inputData.putAll(extConfig);

    }

    /**
     * 返回作业扩展配置参数
     */
    public Map<String, Object> getExtConfig() {
        // Returns the live map, so puts by callers, such as setInitJobHandle, change this bean
        // directly.
        return extConfig;
    }

    /**
     * 获取作业输入参数
     */
    public Map<String, Object> getInputData() {
        // Returns the live map, not a snapshot.
        return inputData;
    }

    public void setInputData(Map<String, Object> inputData) {
        // Merges into the existing map; keys not in the argument are kept.
        this.inputData.putAll(inputData);
    }

    public String getJobCode() {
        // An empty or "0" code falls back to inputData's "job_code" (default "0") and is stored.
        // Example: jobCode null, inputData {job_code: "J7"} gives and keeps "J7"; while the stored
        // value is "0", later calls keep checking inputData.
        if (StrUtil.isEmpty(jobCode) || "0".equals(jobCode)) {
            jobCode = MapUtil.getStr(this.getInputData(), "job_code", "0");
        }
        return jobCode;
    }

    public String getTrueJobCode() {
        // Example: jobName "sync" and jobCode "12" give "sync:12"; a null jobName yields
        // "null:12".
        return this.getJobName() + ":" + this.getJobCode();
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
        return writerObjname;
    }

    public void setWriterObjname(String writerObjname) {
        this.writerObjname = writerObjname;
    }

    public String getBizTimeCol() {
        // The local time column wins over the UTC column; null when both are empty.
        if (!StrUtil.isEmpty(bizTimeCol)) {
            return bizTimeCol;
        }
        if (!StrUtil.isEmpty(bizUtcTimeCol)) {
            return bizUtcTimeCol;
        }
        return null;
    }

    public String getBizDateCol() {
        // A non-blank "stat_time" entry in the column mapping overrides both time columns.
        if(sqlColumnRelationMap != null && StrUtil.isNotBlank(sqlColumnRelationMap.get("stat_time"))){
            return sqlColumnRelationMap.get("stat_time");
        }
        return getBizTimeCol();
    }

    public void setBizTimeCol(String bizTimeCol) {
        this.bizTimeCol = bizTimeCol;
    }

    public String getBizDateType() {
        // Checks the UTC column first, the reverse of getBizTimeCol: with both set this returns
        // "Utc" while getBizTimeCol returns bizTimeCol. When neither is set the result is the text
        // "null", not a null reference.
        if (!StrUtil.isEmpty(bizUtcTimeCol)) {
            return "Utc";
        }

        if (!StrUtil.isEmpty(bizTimeCol)) {
            return "Time";
        }
        return "null";
    }

    public boolean isUtcTime() {
        // True whenever bizUtcTimeCol is non-empty, whatever bizTimeCol holds.
        return "Utc".equals(getBizDateType());
    }

    public void setBizUtcTimeCol(String bizUtcTimeCol) {
        this.bizUtcTimeCol = bizUtcTimeCol;
    }

    public String getBizDataKeyCol() {
        // Resolution chain: a non-blank "ph_key" mapping, then bizKeyCol, then keycol.
        if(sqlColumnRelationMap != null && StrUtil.isNotBlank((sqlColumnRelationMap.get("ph_key")))){
            return sqlColumnRelationMap.get("ph_key");
        }
        return getBizKeyCol();
    }

    public String getBizKeyCol() {
        // isBlank, so a whitespace-only bizKeyCol also falls back to keycol.
        if (StrUtil.isBlank(this.bizKeyCol)) {
            return getKeycol();
        }
        return this.bizKeyCol;
    }

    public void setBizKeyCol(String bizKeyCol) {
        this.bizKeyCol = bizKeyCol;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getCompleteDb() {
        return completeDb;
    }

    public void setCompleteDb(String completeDb) {
        this.completeDb = completeDb;
    }

    public String getWriterDb() {
        // A "write_db" entry in the writer parameters or extConfig overrides the writerDb field.
        String val = getWriteParaByKey("write_db");
        if (!StrUtil.isEmpty(val)) {
            return val;
        }
        return writerDb;
    }
    public long getTransId() {
        return transId;
    }

    public void setTransId(long transId) {
        this.transId = transId;
    }

    public void setWriterDb(String writerDb) {
        this.writerDb = writerDb;
    }

    public String getReadDb() {
        return readDb;
    }

    public void setReadDb(String readDb) {
        this.readDb = readDb;
    }

    public String getReadObjName() {
        return readObjName;
    }

    public void setReadObjName(String readObjName) {
        this.readObjName = readObjName;
    }

    public String getInitDb() {
        return initDb;
    }

    public void setInitDb(String initDb) {
        this.initDb = initDb;
    }

    public String getSkiperr() {
        return skiperr;
    }

    public void setSkiperr(String skiperr) {
        this.skiperr = skiperr;
    }

    public String getWriterSqlstr() {
        return writerSqlstr;
    }

    public void setWriterSqlstr(String writerSqlstr) {
        this.writerSqlstr = writerSqlstr;
    }

    public String getWriterPara() {
        return writerPara;
    }

    public void setWriterPara(String writerPara) {
        this.writerPara = writerPara;
        // Clearing the cache makes getWriterParaJson reparse the new text; entries put into the
        // old parsed object by setWriteParaByKeyValue are dropped.
        this.writerParaJson = null;
    }

    public int getSaveCapacity() {
        // Zero counts as unset: the system default is fetched and stored in the field. Nonzero
        // values, negatives included, are returned as they are.
        if (saveCapacity == 0) {
            saveCapacity = PropertiesJob.SYS_CONFIG.save_capacity.getIntVal(0L);
        }
        return saveCapacity;
    }

    public void setSaveCapacity(int saveCapacity) {
        this.saveCapacity = saveCapacity;
    }

    public int getBatchNum() {
        // Same zero-means-unset rule as getSaveCapacity, with the batch_num default.
        if (batchNum == 0) {
            batchNum = PropertiesJob.SYS_CONFIG.batch_num.getIntVal(0L);
        }
        return batchNum;
    }

    public void setBatchNum(int batchNum) {
        this.batchNum = batchNum;
    }

    public boolean isSkipErr() {
        // Only "Y" in either case enables skipping; null or any other text gives false.
        if ("Y".equalsIgnoreCase(this.skiperr)) {
            return true;
        }
        return false;
    }


    public boolean isDebug() {
        // Only "debug" in either case counts; null gives false.
        if ("debug".equalsIgnoreCase(this.logLevel)) {
            return true;
        }
        return false;
    }

    public String getCompleteExecMode() {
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
        // An empty field falls back to the system default on every call without storing it, unlike
        // getBatchNum.
        if(StrUtil.isEmpty(transDb)){
            return PropertiesJob.SYS_CONFIG.default_trans_db.getVal(0L);
        }
        return transDb;
    }

    public void setTransDb(String transDb) {
        this.transDb = transDb;
    }

    public String getTransTable() {
        // Same per-call default fallback as getTransDb.
        if(StrUtil.isEmpty(transTable)){
            return PropertiesJob.SYS_CONFIG.default_trans_table.getVal(0L);
        }
        return transTable;
    }

    public void setTransTable(String transTable) {
        this.transTable = transTable;
    }

    public String getTransMode() {
        // Same per-call default fallback as getTransDb.
        if(StrUtil.isEmpty(transMode)){
            return PropertiesJob.SYS_CONFIG.default_trans_mode.getVal(0L);
        }
        return transMode;
    }

    public void setTransMode(String transMode) {
        this.transMode = transMode;
    }

    public String getTransManager() {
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
        return threadBlockingQueue;
    }

    public void setThreadBlockingQueue(int threadBlockingQueue) {
        this.threadBlockingQueue = threadBlockingQueue;
    }

    public int getThreadMaxPoolSize() {
        return threadMaxPoolSize;
    }

    public void setThreadMaxPoolSize(int threadMaxPoolSize) {
        this.threadMaxPoolSize = threadMaxPoolSize;
    }

    public int getThreadCorePoolSize() {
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

    public Map<String, String> getSqlColumnRelationMap() {
        return sqlColumnRelationMap;
    }

    public void setSqlColumnRelationMap(Map<String, String> sqlColumnRelationMap) {
        this.sqlColumnRelationMap = sqlColumnRelationMap;
    }

    public void setWriteMode(String handleType) {
        // Stored in the parsed writer parameters when writerPara parses, otherwise in extConfig;
        // getWriteMode reads back with the same precedence.
        setWriteParaByKeyValue("handleType", handleType);
    }

    public String getWriteMode() {
        return this.getWriteParaByKey("handleType");
    }

    public void setInitJobHandle(String handleType) {
        // These handles always go to extConfig, not inputData, so values set after initInputParam
        // are not copied into inputData.
        this.getExtConfig().put("initJob", handleType);
    }

    public String getInitJobHandle() {
        return MapUtil.getStr(this.getExtConfig(), "initJob");
    }

    public void setCompleteJobHandle(String handleType) {
        this.getExtConfig().put("onComplete", handleType);
    }

    public String getCompleteJobHandle() {
        return MapUtil.getStr(this.getExtConfig(), "onComplete");
    }


    public void setWriteDateType(String dateType) {
        this.getExtConfig().put("dateType", dateType);
    }

    public String getWriteDateType() {
        return MapUtil.getStr(this.getExtConfig(), "dateType");
    }


    /**
     * 写入表
     */
    public String getWriteTable() {
        // Resolved like every write parameter: writer JSON first, then extConfig.
        return getWriteParaByKey("writer_table");
    }

    public void setWriteTable(String table) {
        setWriteParaByKeyValue("writer_table", table);
    }
    public Long getCurEntId() {
        // Uses the read lookup with default "0", so an absent ent_id gives 0L; non-numeric text
        // makes Long.valueOf throw NumberFormatException.
        String entId = getReadParaByKey("ent_id", "0");
        return Long.valueOf(entId);

    }
    /**
     * 获取配置写入参数
     */
    public String getWriteParaByKey(String key) {
        // inputData is never consulted here. A blank or missing writer-JSON value falls through to
        // extConfig. Example: writerPara {"write_db":""} and extConfig write_db "dw" give "dw".
        String rtn = null;
        if (getWriterParaJson() != null) {
            rtn = MapUtil.getStr(getWriterParaJson(), key);
        }
        if(StrUtil.isBlank(rtn)) {
            return MapUtil.getStr(this.getExtConfig(), key);
        }
        return rtn;

    }

    public String getWriteParaByKey(String key,String defaultVal) {
        // The default is used only when both layers give a blank or null value.
        String rtn = getWriteParaByKey(key);
        if(StrUtil.isBlank(rtn)){
            return defaultVal;
        }
        return rtn;
    }
    public void setWriteParaByKeyValue(String key, String val) {
        // Writes to the layer getWriteParaByKey checks first, so the value is read back unless it
        // is blank.
        if (getWriterParaJson() == null) {
            getExtConfig().put(key, val);
        } else {
            getWriterParaJson().put(key, val);
        }
    }

    // The parse happens once and is cached until setWriterPara replaces the text. Text that is not
    // JSON, such as the body template {"items":#item_list}, leaves the cache null, so the check is
    // repeated on every call.
    public JSONObject getWriterParaJson() {
        if (this.writerParaJson == null) {
            if (StrUtil.isBlank(this.writerPara)) {
                return null;
            }
            if (JSONUtil.isJson(writerPara)) {
                try {
                    // A parse failure returns null without caching, so the same text is parsed
                    // again on the next call.
                    this.writerParaJson = JSONObject.parseObject(writerPara);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return this.writerParaJson;
    }

    /**
     * 获取配置读取相关参数
     */
    public String getReadParaByKey(String key) {
        String rtn = null;
        // Layer order is inputData, extConfig, then readPara JSON; a blank value at one layer
        // moves on to the next. Example: inputData ent_id "" and extConfig ent_id "5" give "5".
        rtn = MapUtil.getStr(this.getInputData(), key);

        if (!StrUtil.isBlank(rtn)) {
            return rtn;
        }

        rtn = MapUtil.getStr(this.getExtConfig(), key);
        if (!StrUtil.isBlank(rtn)) {
            return rtn;
        }
        if (getReadParaJson() != null) {
            rtn = MapUtil.getStr(getReadParaJson(), key);
        }

        // May still be null or blank when no layer has a non-blank value.
        return rtn;

    }
    public String getReadParaByKey(String key,String defaultVal) {
        // The default covers both null and blank results.
        String rtn = getReadParaByKey(key);
        if(StrUtil.isBlank(rtn)){
            return defaultVal;
        }
        return rtn;
    }


    /**
     * 获取作业配置参数
     */
    public String getConfigByKey(String key) {
        String rtn = null;
        // extConfig is consulted only when inputData has no value at all; a blank inputData value
        // skips extConfig and goes straight to the configPara JSON. Example: inputData k " " with
        // extConfig k "a" never returns "a".
        rtn = MapUtil.getStr(this.getInputData(), key);

        if (rtn == null) {
            rtn = MapUtil.getStr(this.getExtConfig(), key);
        }
        if (!StrUtil.isBlank(rtn)) {
            return rtn;
        }
        if (getConfigPara() != null) {
            rtn = MapUtil.getStr(getConfigParaJson(), key);
        }
        return rtn;

    }


    public void setReadParaByKeyValue(String key, String val) {
        // Mirrors setWriteParaByKeyValue: parsed readPara when present, else extConfig.
        if (getReadParaJson() == null) {
            getExtConfig().put(key, val);
        } else {
            getReadParaJson().put(key, val);
        }
    }

    /**
     * 设置分片参数
     */
    public void setSliceParamByKeyValue(String key, String val) {
        // Always extConfig; getReadParaByKey returns it only when inputData holds no non-blank
        // value for the key.
        getExtConfig().put(key, val);
    }


    public JSONObject getReadParaJson() {
        if (this.readParaJson == null) {
            if (StrUtil.isBlank(this.readPara)) {
                return null;
            }
            if (JSONUtil.isJson(readPara)) {
                // Unlike getWriterParaJson, a parse exception here propagates to the caller.
                this.readParaJson = JSONObject.parseObject(readPara);
            }
        }
        return this.readParaJson;
    }
    public JSONObject getConfigParaJson() {
        if (this.configParaJson == null) {
            if (StrUtil.isBlank(this.configPara)) {
                return null;
            }
            if (JSONUtil.isJson(configPara)) {
                // Parse exceptions propagate here too; non-JSON text leaves the cache null and is
                // rechecked on each call.
                this.configParaJson = JSONObject.parseObject(configPara);
            }
        }
        return this.configParaJson;
    }

    private JSONObject getNamespaceConfig(PropertiesJob.CONFIG_NAMESPACE namespace) {
        JSONObject namespaceConfig = null;
        // PROCESS resolves to the writer parameters as WRITE does; any other namespace yields
        // null.
        if (namespace.equals(PropertiesJob.CONFIG_NAMESPACE.READ)) {
            namespaceConfig = getReadParaJson();
        } else if (namespace.equals(PropertiesJob.CONFIG_NAMESPACE.WRITE)) {
            namespaceConfig = getWriterParaJson();
        } else if (namespace.equals(PropertiesJob.CONFIG_NAMESPACE.PROCESS)) {
            namespaceConfig = getWriterParaJson();
        } else if (namespace.equals(PropertiesJob.CONFIG_NAMESPACE.OTHER)) {
            namespaceConfig = getConfigParaJson();
        }

        return namespaceConfig;
    }

    public String getConfigByNamespace(PropertiesJob.CONFIG_NAMESPACE namespace, String key) {
        String rtn = null;
        // Only null moves to the next layer, so an empty string in inputData stops the lookup and
        // is returned, unlike getReadParaByKey.
        rtn = MapUtil.getStr(this.getInputData(), key);
        if (rtn == null) {
            rtn = MapUtil.getStr(this.getExtConfig(), key);
        }
        if (rtn == null) {
            JSONObject namespaceConfig = getNamespaceConfig(namespace);
            if (namespaceConfig != null) {
                rtn = MapUtil.getStr(namespaceConfig, key);
            }
        }
        return rtn;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Map<String, Object> getTransfomMap() {
        return transfomMap;
    }

    public void setTransfomMap(Map<String, Object> transfomMap) {
        // Assigns the given reference; later changes by the caller show through this bean.
        this.transfomMap = transfomMap;
    }
}
