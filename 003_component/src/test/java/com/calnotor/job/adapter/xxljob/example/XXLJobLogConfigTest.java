/*
 * Checks that FutureJobLog writes into a run's XXL-JOB log file only while the current thread
 * holds a job context. A line logged before the context is set must be absent, and a line logged
 * inside must appear. The nanoTime id gives the run its own file name, and the finally clears the
 * context so later code on this thread logs outside the run.
 */
package com.calnotor.job.adapter.xxljob.example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.FileUtil;

import com.calnotor.job.utils.FutureJobLog;
import com.xxl.job.core.context.XxlJobContext;
import com.xxl.job.core.log.XxlJobFileAppender;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = JobLogExample.class)
class XXLJobLogConfigTest {

    @Test
    void futureJobLogLinesLandInTheRunsLogFileOnly() {
        XxlJobFileAppender.initLogPath("target/xxl-job-logs");
        long logId = System.nanoTime();
        String logFileName = XxlJobFileAppender.makeLogFileName(new Date(), logId);

        FutureJobLog.log("before the run {}", logId);
        XxlJobContext.setXxlJobContext(new XxlJobContext(1, "{}", logFileName, 0, 1));
        try {
            FutureJobLog.log("inside the run {}", logId);
        } finally {
            XxlJobContext.setXxlJobContext(null);
        }

        String log = FileUtil.readUtf8String(new File(logFileName));
        assertTrue(log.contains("inside the run " + logId), log);
        assertFalse(log.contains("before the run"), log);
    }
}
