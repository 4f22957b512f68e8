package com.calnotor.job.adapter.xxljob.autoconfig;

import com.calnotor.job.adapter.xxljob.component.XXLJobLogAdapter;
import com.calnotor.job.utils.JobLogHandleAdapter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the XXL-JOB 2.3 log adapter under the name FutureJobLog looks up, unless the
 * application defines its own jobLogHandle.
 */
@Configuration
public class XXLJobLogConfig {

    /**
     * FutureJobLog looks the adapter up by the name jobLogHandle; an application bean with that
     * name takes its place.
     */
    @Bean(value = "jobLogHandle")
    @ConditionalOnMissingBean(name = "jobLogHandle")
    public JobLogHandleAdapter jobLogHandle() {
        return new XXLJobLogAdapter();
    }
}
