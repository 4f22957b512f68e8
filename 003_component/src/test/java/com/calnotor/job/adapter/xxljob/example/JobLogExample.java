package com.calnotor.job.adapter.xxljob.example;

import cn.hutool.core.io.FileUtil;

import com.calnotor.job.utils.FutureJobLog;
import com.xxl.job.core.context.XxlJobContext;
import com.xxl.job.core.log.XxlJobFileAppender;

import java.io.File;
import java.util.Date;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example: does the XXL-JOB 2.3 executor's part for one run (the job context of the current
 * thread), writes a FutureJobLog line and prints that run's log file.
 */
@SpringBootApplication
public class JobLogExample {

    public static void main(String[] args) {
        try (ConfigurableApplicationContext ignored = new SpringApplicationBuilder(JobLogExample.class)
                .web(WebApplicationType.NONE).run(args)) {
            // Must come before makeLogFileName, which puts the file under this path.
            XxlJobFileAppender.initLogPath("target/xxl-job-logs");
            // One value serves as both log date and log id, so each run gets its own file.
            long logId = System.currentTimeMillis();
            String logFileName = XxlJobFileAppender.makeLogFileName(new Date(logId), logId);
            // as the 2.3 executor's job thread sets it: job id, param, log file, shard index/total
            XxlJobContext.setXxlJobContext(new XxlJobContext(1, "{}", logFileName, 0, 1));
            // Reaches the run's file only because the context is set on this thread.
            FutureJobLog.log("FutureJobLog line of run {}", logId);
            // Cleared so later lines on this thread do not land in this run's file.
            XxlJobContext.setXxlJobContext(null);
            System.out.println(FileUtil.readUtf8String(new File(logFileName)));
        }
    }
}
