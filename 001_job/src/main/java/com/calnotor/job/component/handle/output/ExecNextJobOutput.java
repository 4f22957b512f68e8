/*
 * Starts follow-up jobs for each row of a batch. The writerDb setting holds a comma-separated list
 * of job names. For every row, each named job gets its own context, loaded by name, with the row
 * merged into its input data and the current context set as its parent. The executor then runs it.
 * Results are logged once per row. If writerDb is empty, the job is marked with an exception
 * status and nothing runs.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.Output;

import java.util.List;
import java.util.Map;

/**
 * 此类可放置多个任务，以逗号隔开。
 */
public class ExecNextJobOutput implements Output {

    /**
     * Runs every sub-job context built in doNextJob, one call at a time.
     */
    public JobExecutor executor;
    public JobConfigSrv configSrv;

    public ExecNextJobOutput(JobExecutor executor, JobConfigSrv configSrv) {
        this.executor = executor;
        this.configSrv = configSrv;
    }

    @Override
    public void handle(BatchContext context) {
        JobContext jobContext = context.getJobContext();
        JobConfigBean config = jobContext.getJobConfig();
        // writerDb is reused here as the job name list. For example, "a, b" splits into "a" and "
        // b"; the spaces are trimmed only when the context is loaded.
        String jobNames = config.getWriterDb();
        if(StrUtil.isEmpty(jobNames)) {
            jobContext.info("要执行下一步任务，必须在[writerDb]中配置一下步的任务名");
            jobContext.setExceptionStatus("未在[writerDb]中配置一下步的任务名,任务无法运行");
            return;
        }
        String[] jobNameArray = jobNames.split(",");
        StringBuilder sb = new StringBuilder();

        List<Map<String,Object>> itemList = context.getDataContainer();
        if(config.isDebug()){
            jobContext.debug("参数->"+ JSONUtil.toJsonStr(itemList));
            jobContext.debug("jobNames->"+jobNames);
        }
        // Rows drive the outer loop. With rows r1 and r2 and jobs a and b, the order is r1-a,
        // r1-b, log, then r2-a, r2-b, log.
        for(Map<String,Object> nextJobParam :itemList) {
            for (String jobName : jobNameArray) {
                sb.append(doNextJob(jobContext, 0L, jobName, nextJobParam));
                sb.append("\r\n");
            }
            jobContext.info("一组任务执行完成-->"+sb.toString());
            // Clearing the builder keeps each log line limited to the jobs of a single row.
            sb.setLength(0);
        }
    }

    /**
     * entId is always 0 when called from handle. The returned message is also logged on the parent
     * context, so each job appears both singly and in the row summary.
     */
    private String doNextJob(JobContext superContext, long entId, String jobName, Map<String, Object> nextJobParam) {
        //上下文加载下一个任务
        JobContext subContext = configSrv.createContextByJobName(entId, StrUtil.trim(jobName));
        // Row values overwrite any keys of the same name that are already in the loaded job's
        // input data.
        subContext.getJobConfig().getInputData().putAll(nextJobParam);
        subContext.setSuperContext(superContext);
        //执行任务
        ReturnBiz<String> rtn = executor.execute(subContext);
        String msg = "执行[" + jobName + "] 参数[" + JSONUtil.toJsonStr(nextJobParam) + "] 结束-->[" + rtn.toString() + "]";
        superContext.info(msg);
        return msg;
    }
}
