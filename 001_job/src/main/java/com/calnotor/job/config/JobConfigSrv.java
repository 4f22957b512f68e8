/*
 * Turns JSON job parameters into a JobConfigBean and wraps it in a JobContext. It finds the stored
 * config through the JobConfigStore by ent_id and job name, or builds the bean from the JSON when
 * none is stored. It then overlays the JSON onto the bean, keeps the JSON as ext config and fills
 * the date parameters into the input data. getInstance fetches this service from the Spring
 * context.
 */
package com.calnotor.job.config;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.Date;
import java.util.Map;
import java.util.function.Function;

/**
 * job 服务
 *
 */
public class JobConfigSrv {

    /**
     * Source of stored job configs; set only by the constructor.
     */
    public JobConfigStore store;

    public JobConfigSrv(JobConfigStore store) {
        this.store = store;
    }

    public static JobConfigSrv getInstance() {
        return SpringUtil.getBean(JobConfigSrv.class);
    }

    /**
     * Description: 获取JobConfig
     *
     * @param: [param]
     * @return: com.calnotor.job.model.JobConfigBean
     */
    public JobConfigBean getConfig(String param) {
        // The parameter must be JSON object text.
        JSONObject config = new JSONObject(param);
        return getConfig(config);
    }

    /**
     * Description: 获取任务配置
     *
     * @param: [entId, jobName]
     * @return: com.calnotor.job.model.JobConfigBean
     */
    public JobConfigBean getConfig(long entId,String jobName) {
        return store.getConfig(entId,jobName);
    }

    /**
     * 获取配置
     */
    public JobConfigBean getConfig(JSONObject config) {
        // A missing ent_id is read as 0.
        long entId = config.getLong("ent_id", 0L);
        String jobName = config.getStr("jobname");
        // "jobname" is tried first, then "jobName"; if both are blank the PARAM_ERROR exception is
        // raised.
        if (StrUtil.isEmpty(jobName)) {
            jobName = config.getStr("jobName");
            if (StrUtil.isBlank(jobName)) {
                SysExceptionEnum.PARAM_ERROR.throwThisException("获取job配置时", "jobName", "不能为空");
            }
        }
        JobConfigBean configBean = getConfig(entId,jobName);
        // When nothing is stored for the job, the bean is built straight from the passed JSON.
        if (configBean == null) {
            configBean = JSONUtil.toBean(config, JobConfigBean.class);
        }
        // Values passed in the JSON are written over the fields of the stored bean, so call
        // parameters take precedence over the stored row.
        BeanUtil.fillBeanWithMap(config, configBean, true);
        // 额外的属性值放入ext,用于参数替换和配置使用
        configBean.setExtConfig(config);
        configBean.initExtConfig();
        // 初始化日期参数
        initDateParam(configBean);
        return configBean;
    }

    /**
     * 初始化时间参数，以curDay为基准
     */
    public void initDateParam(JobConfigBean config) {
        Map<String, Object> inputData = config.getInputData();
        // A caller-supplied curday is kept; otherwise today's date in yyyy-MM-dd form is used.
        if (!inputData.containsKey(DATE_COL.CUR_DAY.dateName)) {
            inputData.put(DATE_COL.CUR_DAY.dateName, DATE_COL.CUR_DAY.init.apply(null));
        }
        // DateUtil.parse fails if curday is not a date string it can read.
        Date curDay = DateUtil.parse(inputData.get(DATE_COL.CUR_DAY.dateName).toString());
        for (DATE_COL col : DATE_COL.values()) {
            // Every entry except curday is recomputed from curday and overwrites any value that
            // was passed in, so lastday and lastmonth always follow curday.
            if (!col.dateName.equalsIgnoreCase(DATE_COL.CUR_DAY.dateName)) {
                inputData.put(col.dateName, col.init.apply(curDay));
            }
        }
    }

    /**
     * 创建一个上下文环境
     */
    public JobContext createContext(String param) {
        JobConfigBean config = getConfig(param);
        return new JobContext(config);
    }

    /**
     * @description 按作业名称创建上下文
     * @param [entId, jobName]
     * @return com.calnotor.job.model.JobContext
     */
    public JobContext createContextByJobName(long entId,String jobName) {
        JSONObject param = new JSONObject();
        // Builds minimal parameters so the lookup still goes through getConfig(JSONObject) and
        // gets the date parameters.
        param.put("ent_id",entId);
        param.put("jobname",jobName);
        JobConfigBean config = getConfig(param);
        return new JobContext(config);
    }
    public interface DATE_FORMAT {
        public static String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
        public static String DEFAULT_MONTH_PATTERN = "yyyyMM";
        public static String DEFAULT_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    }

    /**
     * 日期参数
     */
    public static enum DATE_COL {
        LAST_DAY("lastday", (curday) -> DateUtil.format(DateUtil.offsetDay(curday, -1), DATE_FORMAT.DEFAULT_DATE_PATTERN)),
        /**
         * Ignores its argument and returns today, which is why initDateParam can call it with
         * null.
         */
        CUR_DAY("curday", (curday) -> DateUtil.today()),
        NEXT_DAY("nextday", (curday) -> DateUtil.format(DateUtil.offsetDay(curday, 1), DATE_FORMAT.DEFAULT_DATE_PATTERN)),
        /**
         * Month entries shift by whole months and use the yyyyMM pattern; day entries use
         * yyyy-MM-dd.
         */
        LAST_MONTH("lastmonth", (curday) -> DateUtil.format(DateUtil.offsetMonth(curday, -1), DATE_FORMAT.DEFAULT_MONTH_PATTERN)),
        CUR_MONTH("curmonth", (curday) -> DateUtil.format(curday, DATE_FORMAT.DEFAULT_MONTH_PATTERN)),
        NEXT_MONTH("nextmonth", (curday) -> DateUtil.format(DateUtil.offsetMonth(curday, 1), DATE_FORMAT.DEFAULT_MONTH_PATTERN));

        String dateName;
        Function<Date, String> init;

        private DATE_COL(String name, Function<Date, String> init) {
            this.dateName = name;
            this.init = init;
        }

        public String getDateName() {
            return dateName;
        }

        public Function<Date, String> getInit() {
            return init;
        }
    }
}
