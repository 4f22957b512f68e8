package com.calnotor.test;

import com.calnotor.job.component.handle.OnCheckHandle;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.spi.Output;
import com.calnotor.job.utils.http.BaseHttpResultConvert;
import com.calnotor.job.utils.http.HttpResultConvert;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Test application: 001_job's auto-configuration plus the beans a caller hands in.
 */
@SpringBootApplication
public class TestApp {

    /**
     * The caller's check that never lets a job run.
     */
    @Bean("denyCheck")
    public OnCheckHandle denyCheck() {
        // Returns false for any context, so a job checked by this bean never runs.
        return context -> false;
    }

    /**
     * Static and public so tests can read what the output received. It is never cleared, so
     * entries accumulate across tests.
     */
    public static final List<Map<String, Object>> tierResults = new CopyOnWriteArrayList<>();

    /**
     * The caller's output that uses what tierDataTransform merged for the batch.
     */
    @Bean("tierResultOutput")
    public Output tierResultOutput() {
        return batch -> tierResults.add(batch.getTransformResultMap());
    }

    /**
     * The caller's convert for replies whose status is {"status":"ok"}.
     */
    @Bean("statusConvert")
    public HttpResultConvert statusConvert() {
        return new BaseHttpResultConvert() {
            @Override
            protected String getResponseStatusKey(JobConfigBean jobConfig) {
                // The status key and the value that counts as success, here status and ok.
                return "status|ok";
            }
        };
    }
}
