package com.calnotor.test;

import com.calnotor.job.component.handle.OnCheckHandle;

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
        return context -> false;
    }
}
