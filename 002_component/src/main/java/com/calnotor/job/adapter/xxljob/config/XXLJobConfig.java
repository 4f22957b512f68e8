/*
 * Builds the XXL-JOB executor from xxl.job.* properties, each with a default, and registers the
 * job handlers it serves. The standard handler gets the slice executor and the retry handler gets
 * the retry executor, both sharing the JobConfigSrv bean. The job log adapter is registered under
 * the name jobLogHandle.
 */
package com.calnotor.job.adapter.xxljob.config;

import com.calnotor.job.adapter.xxljob.component.XXLJobLogAdapter;
import com.calnotor.job.adapter.xxljob.component.XXLRetryJob;
import com.calnotor.job.adapter.xxljob.component.XXLStandardJob;
import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.RetryExecutor;
import com.calnotor.job.utils.JobLogHandleAdapter;
import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The executor and the handlers it finds by their @JobHandler annotation.
 */
@Configuration
public class XXLJobConfig {

    /**
     * An empty admin address means no registration and no callbacks.
     */
    @Bean
    public XxlJobSpringExecutor xxlJobExecutor(@Value("${xxl.job.admin.addresses:}") String adminAddresses,
                                               @Value("${xxl.job.executor.appname:calnotor-job}") String appName,
                                               @Value("${xxl.job.executor.ip:}") String ip,
                                               @Value("${xxl.job.executor.port:9999}") int port,
                                               @Value("${xxl.job.accessToken:}") String accessToken,
                                               @Value("${xxl.job.executor.logpath:logs/xxl-job/jobhandler}") String logPath,
                                               @Value("${xxl.job.executor.logretentiondays:30}") int logRetentionDays) {
        // The defaults are the app name calnotor-job, port 9999, log path logs/xxl-job/jobhandler
        // and 30 days of log retention. Address, ip and access token default to empty.
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAppName(appName);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setAccessToken(accessToken);
        executor.setLogPath(logPath);
        executor.setLogRetentionDays(logRetentionDays);
        return executor;
    }

    /**
     * The slice executor runs an unsliced job as one slice, so every job is reachable.
     */
    @Bean
    public XXLStandardJob standardJobHandler(@Qualifier("baseSliceExecutor") JobExecutor executor, JobConfigSrv jobConfigSrv) {
        return new XXLStandardJob(executor, jobConfigSrv);
    }

    /**
     * The retry handler gets the executor named baseRetryExecutor, the same bean the read tests
     * call for retries.
     */
    @Bean
    public XXLRetryJob jobRetryHandler(@Qualifier("baseRetryExecutor") RetryExecutor executor, JobConfigSrv jobConfigSrv) {
        return new XXLRetryJob(executor, jobConfigSrv);
    }

    /**
     * The XXL-JOB log adapter is what a lookup by the name jobLogHandle returns.
     */
    @Bean("jobLogHandle")
    public JobLogHandleAdapter jobLogHandle() {
        return new XXLJobLogAdapter();
    }
}
