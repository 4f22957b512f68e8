package com.calnotor.job.adapter.xxljob;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * XXL-JOB 2.1.x executor program. The executor's threads are daemons, so the main thread waits.
 */
@SpringBootApplication
public class XXLJobExecutorApplication {

    public static void main(String[] args) throws InterruptedException {
        SpringApplication.run(XXLJobExecutorApplication.class, args);
        // The thread joins itself and so waits forever, keeping the JVM up while the executor
        // runs. Only an interrupt ends it.
        Thread.currentThread().join();
    }
}
