package com.calnotor.job.config;

import com.calnotor.job.model.JobConfigBean;

public interface JobConfigStore {
    /**
     * Description: 获取对应任务配置信息
     * @param: [entId, jobName]
     * @return: com.calnotor.job.model.JobConfigBean
     */
    JobConfigBean getConfig(long entId, String jobName);
}
