/*
 * Holds one batch of a job run: the rows collected for sinking, the transfer record (row count,
 * first and last key and time), and the outcome. Calls follow this order: the constructor starts
 * the job's PipelineTransform and builds the batch parameters; addData is called for each row;
 * startToSink runs the transform's reduce and starts the timer; succeed or failed records the
 * result in the JobContext counters; getTransInfo gives the filled JobTrans. A following batch is
 * built from the previous one and gets the next number.
 */
package com.calnotor.job.model;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConstant;
import com.calnotor.job.spi.PipelineTransform;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchContext {
    // 任务上下文
    JobContext jobContext;

    /**
     * Rows ready to sink; its size is what succeed and failed add to the job's counts.
     */
    List<Map<String, Object>> dataContainer;
    Map<String, Object> transformResultMap;
    List<Map<String, Object>> onReducedataContainer;
    String curStep;
    /**
     * Set by init to the previous number plus one, so the first batch is 1.
     */
    int batchNo = 0;
    // 100 表示正常 101 表示异常
    int status;
    // 开始执行时间
    Date execStartTime;
    //执行完成时间
    Date execEndTime;
    // 批次错误信息
    String lastErrMsg;
    /**
     * Raised in addData and lowered in putData, so it counts rows a transform has received but not
     * yet put into the container.
     */
    AtomicInteger pendingCount;

    // 可插拔数据处理插件
    PipelineTransform transform = null;

    // 批次执行记录
    JobTrans jobTrans;

    // 批次参数，合并了job输入参数和批次传输信息
    private Map<String, Object> extData = null;

    private void init(JobContext jobContext, String curStep, int lastBatchNo) {
        this.jobContext = jobContext;
        this.curStep = curStep;
        this.dataContainer = new ArrayList<>();
        //batchNo自动加1
        this.batchNo = lastBatchNo + 1;
        this.status = 0;
        this.pendingCount = new AtomicInteger();
        this.transform = this.jobContext.getTransform();
        if (null != this.transform) {
            this.transform.start(this);
        }
        initExtData();
    }

    /**
     *
     * @param lastBatch 最后的batch批次信息
     */
    public BatchContext(BatchContext lastBatch) {
        // Keeps the job and step but starts with an empty container, a fresh status and new batch
        // parameters.
        init(lastBatch.jobContext, lastBatch.curStep, lastBatch.batchNo);
    }

    /**
     * @param jobContext 任务上下文
     * @param curStep    当前处理步骤
     */
    public BatchContext(JobContext jobContext, String curStep) {
        init(jobContext, curStep, 0);
    }

    /**
     * 获取批次key
     * Description:
     * @param: []
     * @return: java.lang.String
     */
    public String getBatchKey() {
        // For example, job "sync" with jobId 7 and batch 2 gives "sync-7-2".
        return jobContext.getJobConfig().getJobName() + "-" + jobContext.getJobId() + "-" + batchNo;
    }

    public JobContext getJobContext() {
        return jobContext;
    }

    public Date getExecStartTime() {
        return execStartTime;
    }

    public void setExecStartTime(Date execStartTime) {
        this.execStartTime = execStartTime;
    }

    /**
     * 开始上报数据，开始计算耗时
     */
    public void startToSink() {
        // Reduce runs before the start time is taken, so the measured time covers only the sink.
        if (null != transform) {
            transform.reduce(this);
        }
        execStartTime = new Date();
    }

    /**
     * 更新处理成功
     */
    public void succeed() {
        execEndTime = new Date();
        // Only rows in the container are counted, not rows still held by a transform.
        jobContext.addSucNum(dataContainer.size());
        status = PropertiesJob.JOB_STATUS.success;
    }

    /**
     * 更新处理失败-
     */
    public void failed(Throwable th) {
        execEndTime = new Date();
        lastErrMsg = getBatchKey() + "-->保存数据数据时发生错误-->" + th.getMessage();
        jobContext.addErrNum(dataContainer.size());
        jobContext.error(th, lastErrMsg);
        status = PropertiesJob.JOB_STATUS.failed;
        // 判断出错时是否停止作业
        if ("Y".equalsIgnoreCase(PropertiesJob.JOB_CONFIG.on_error_stop.getConfig(jobContext))) {
            // 设置异常状态，让作业停止掉
            jobContext.setExceptionStatus(lastErrMsg);
        } else {
            // 仅记录最后错误消息
            jobContext.setLastErrorMsg(lastErrMsg);
        }
    }

    /**
     * 初始化job传输
     */
    public void initJobTrans() {
        if (jobTrans == null) {
            // Created once, so the batch number and job codes are fixed at first use.
            jobTrans = new JobTrans(jobContext.getJobConfig().getTrueJobCode(), jobContext.getJobConfig().getJobName(), jobContext.getJobId(), batchNo);
        }
    }

    /**
     *
     * @param data 数据
     */
    public void logTransInfo(Map<String, Object> data) {
        initJobTrans();
        String keyCol = jobContext.getJobConfig().getBizDataKeyCol();
        String timeCol = jobContext.getJobConfig().getBizTimeCol();
        String key = "空";
        Map<String, String> map = jobContext.getJobConfig().getSqlColumnRelationMap();
        if (!StrUtil.isEmpty(keyCol)) {
            // The key comes from the business key column, then from ph_key when the column
            // relation map is not empty; "空" marks no key, and it stays "空" when no key column is
            // configured.
            key = MapUtil.getStr(data, keyCol, "空");
            if ("空".equals(key) && map != null && map.size() > 0) {
                key = MapUtil.getStr(data, JobConstant.KernelKey.PK_KEY, "空");
            }
        }
        //判断是否有时间戳类型标识
        long timestamp = 0;
        Date time = null;
        String config = jobContext.getJobConfig().getConfigPara();
        JSONObject configJson = JSONUtil.parseObj(config);
        Object sourceDateType = configJson.get(JobConstant.CustomType.SOURCE_DATE_TYPE);
        // With source date type "Time", stat_time is read as unix seconds and turned into a Date,
        // and timestamp stays 0.
        if (null != sourceDateType &&  sourceDateType.equals(JobConstant.DateType.Time)) {
            long timeLong = MapUtil.getLong(data, JobConstant.KernelKey.STAT_TIME, 0L);
            time = parseDateLong(timeLong);
        }else {
            //判断数据是时间还是utc
            if (jobContext.getJobConfig().isUtcTime()) {
                // UTC jobs read the time column as a long, other jobs as a Date.
                timestamp = MapUtil.getLong(data, timeCol, 0L);
            } else {
                time = MapUtil.getDate(data, timeCol);
            }
            //针对数据中有stat_time类型
            if (timestamp == 0 && time == null) {
                // If neither gave a value, stat_time is taken as a raw timestamp.
                timestamp = MapUtil.getLong(data, JobConstant.KernelKey.STAT_TIME, 0L);
            }
        }
        // Counts every row passed to addData, whether or not a transform later puts it into the
        // container.
        jobTrans.setRowCount(jobTrans.rowCount + 1);
        // Begin values are set while the container is empty; logTransInfo runs before putData, so
        // this is the first row unless a transform holds rows back. End values are overwritten on
        // every row.
        if (dataContainer.size() == 0) {
            jobTrans.setTransBeginKey(key);
            jobTrans.setTransBeginTimestamp(timestamp);
            jobTrans.setTransBeginTime(time);
        }
        jobTrans.setTransEndKey(key);
        jobTrans.setTransEndTimestamp(timestamp);
        jobTrans.setTransEndTime(time);
    }

    public List<Map<String, Object>> getDataContainer() {
        return dataContainer;
    }

    public void setDataContainer(List<Map<String, Object>> dataContainer) {
        this.dataContainer = dataContainer;
    }
    public void addData(Map<String, Object> data) {
        // Counted as pending before the transform sees the row.
        pendingCount.getAndIncrement();
        // 记录传输信息
        logTransInfo(data);
        // 看看是否需要进行实际处理
        if (transform != null) {
            // Rows reach the container only through putData, which also lowers pendingCount.
            transform.doTransform(this, data);
        } else {
            putData(data);
        }
    }

    public void putData(Map<String, Object> data) {
        dataContainer.add(data);
        pendingCount.getAndDecrement();
    }

    public int getDataCount() {
        return dataContainer.size();
    }

    // 获取批次数据传输信息
    public JobTrans getTransInfo() {
        // Status, error and times are copied in on each call, so the returned record reflects the
        // latest state.
        initJobTrans();
        //将一些忽略的属性重新设置
        // A time the batch has not reached yet is taken as now.
        jobTrans.setExecStartTime(ObjectUtil.defaultIfNull(execStartTime, new Date()));
        jobTrans.setExecEndTime(ObjectUtil.defaultIfNull(execEndTime, new Date()));
        jobTrans.setStatus(status);
        jobTrans.setLastErrMsg(lastErrMsg);
        return jobTrans;
    }

    // 由外部设置包含一些关键数据的
    public void setTransInfo(JobTrans trans) {
        jobTrans = trans;
    }

    // 初始化批次参数，包含了job参数和批次参数的合并
    private synchronized void initExtData() {
        // Runs once per batch, already in the constructor, so the parameters hold the JobTrans
        // values as they were then: zero rows and times of "now". Input data goes in first, then
        // the JobTrans fields with underscore-case keys and nulls left out, which override input
        // keys of the same name.
        if (extData == null) {
            extData = new HashMap<>();
            extData.putAll(jobContext.getJobConfig().getInputData());
            //在扩展数据中放入本批次执行的时间,源和目标数量等基本数据
            extData.putAll(BeanUtil.beanToMap(getTransInfo(), true, true));
        }
    }

    public Map<String, Object> toBatchParam() {
        // 数据在使用的时候再封装
        if (extData == null) {
            // The constructor has already built extData, so this branch is only a guard.
            initExtData();
        }
        return extData;
    }

    /**
     * 增加参数到批次参数里面
     *
     * @param key
     * @param param
     */
    public void addExtData(String key, Object param) {
        if (extData == null) {
            initExtData();
        }
        // An existing key is overwritten.
        extData.put(key, param);
    }


    /** 获取额外数据
     * @description
     * @param key
     * @return java.lang.Object
     */
    public Object getExtData(String key) {
        // 数据在使用的时候再封装
        if (extData == null) {
            initExtData();
        }
        return extData.get(key);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @param time
     * @return java.util.Date
     * @description 将unix秒级时间戳转为Date
     */
    private Date parseDateLong(Long time) {
        String formats = "yyyy-MM-dd HH:mm:ss";
        // Seconds are multiplied by 1000 to get milliseconds; formatting to text and parsing back
        // gives a Date to the second.
        Long timestamp = time * 1000;
        String date = new SimpleDateFormat(formats, Locale.CHINA).format(new Date(timestamp));
        return new DateTime(date).toJdkDate();
    }

    public List<Map<String, Object>> getOnReducedataContainer() {
        return onReducedataContainer;
    }

    public void setOnReducedataContainer(List<Map<String, Object>> onReducedataContainer) {
        this.onReducedataContainer = onReducedataContainer;
    }

    public Map<String, Object> getTransformResultMap() {
        return transformResultMap;
    }

    public void setTransformResultMap(Map<String, Object> transformResultMap) {
        this.transformResultMap = transformResultMap;
    }
}
