/*
 * Splits one job context into slice contexts and runs each one through the BaseExecutor steps. A
 * Spring bean named by the job's slice_obj setting does the splitting; without that setting the
 * context runs unsplit. A single slice runs directly, and several slices run either one after
 * another or on a shared thread pool, as chosen by the slice_parallel setting. The parallel path
 * waits on a latch that each task counts down, then gathers each slice's content into one message.
 */
package com.calnotor.job.component;

import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.spi.JobSlice;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.ThreadPoolUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 配了分片,多任务并行执行
 */

public class BaseSliceExecutor extends BaseExecutor {

    /**
     * Created on first use by getTaskExecutor and then reused by every later parallel run of this
     * instance.
     */
    ThreadPoolExecutor taskExecutor;

    public BaseSliceExecutor(JobConfigSrv jobConfigSrv) {
        super(jobConfigSrv);
    }

    public BaseSliceExecutor(JobConfigSrv jobConfigSrv, JobHandle jobHandle) {
        super(jobConfigSrv, jobHandle);
    }

    public BaseSliceExecutor(JobConfigSrv jobConfigSrv, String jobHandleName) {
        super(jobConfigSrv, jobHandleName);
    }

    protected ThreadPoolExecutor getTaskExecutor() {
        if (this.taskExecutor == null) {
            initTaskExecutor();
        }
        return this.taskExecutor;
    }

    private void initTaskExecutor() {
        this.taskExecutor = ThreadPoolUtils.getInstance().createSimpleTaskExecutor("BaseSlice");
    }

    /**
     * 并行执行
     */
    protected ReturnBiz<String> runParallel(String msg, List<JobContext> sliceCtxList) {
        FutureJobLog.info("{}并行执行开始", msg);
        // The latch counts one per slice, and each task counts down in a finally block, so await
        // returns even when a slice throws.
        CountDownLatch countDownLatch = new CountDownLatch(sliceCtxList.size());
        // Keyed by jobId: slices that share a jobId keep only the last future here, although every
        // task still runs and counts down. The output order follows the HashMap, not the slice
        // list.
        Map<String, Future<ReturnBiz<String>>> msgList = new HashMap<>();
        for (JobContext ctx : sliceCtxList) {
            msgList.put(ctx.getJobId(), submit(ctx, countDownLatch));
        }
        //wait 同步异步转换
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            SysExceptionEnum.OPER_INTERRUPTED.throwThisException("BaseSliceExecutor.execute");
        } catch (Exception e) {
            e.printStackTrace();
        }
        FutureJobLog.info("{}并行执行结束", msg);

        StringBuilder sb = new StringBuilder();
        for (String jobId : msgList.keySet()) {
            Future<ReturnBiz<String>> rtn = msgList.get(jobId);
            try {
                // get can still wait briefly, because a task counts down just before its future
                // completes; a failed task surfaces as ExecutionException, and its message is
                // recorded instead of content.
                sb.append(jobId).append(":").append(rtn.get().getContent());
                sb.append("\r\t");
            } catch (InterruptedException e) {
                SysExceptionEnum.OPER_INTERRUPTED.throwThisException("BaseSliceExecutor.execute");
            } catch (ExecutionException e) {
                sb.append(jobId).append(":执行发生错误->").append(e.getMessage());
            }
        }
        // The code is 200 whatever the slices returned; per-slice failures appear only in the
        // text.
        return new ReturnBiz<>(200, sb.toString());
    }

    protected ReturnBiz<String> run(String msg, List<JobContext> sliceCtxList) {
        FutureJobLog.info("{}串行执行开始", msg);
        List<ReturnBiz<String>> msgList = new ArrayList<>();
        for (JobContext ctx : sliceCtxList) {
            // super.execute runs the plain BaseExecutor steps; calling this.execute would slice
            // each slice again.
            msgList.add(super.execute(ctx));
        }
        FutureJobLog.info("{}串行执行结束", msg);

        return new ReturnBiz<>(200, JSONUtil.toJsonStr(msgList));
    }

    @Override
    public ReturnBiz<String> execute(JobContext context) {
        String msg = "[" + context.getJobId() + "]-BaseSliceExecutor-->";
        FutureJobLog.info("{}开始执行", msg);

        List<JobContext> sliceCtxList = slice(context);
        if (sliceCtxList == null || sliceCtxList.size() == 0) {
            // A null or empty slice list ends here with 500, and no handle is run.
            return new ReturnBiz<>(500, "分片后任务未空，或任务个数为0");
        }
        FutureJobLog.info("{} 分解成[{}]个任务", msg, sliceCtxList.size());
        if (sliceCtxList.size() == 1) {
            // A single slice skips the pool and the combined message, so its own result is
            // returned unchanged.
            return super.execute(sliceCtxList.get(0));
        }
        String parallel = PropertiesJob.JOB_CONFIG.slice_parallel.getConfig( context);
        // Only Y, in any letter case, selects the pool; any other value runs the slices serially.
        if ("Y".equalsIgnoreCase(parallel)) {
            return runParallel(msg, sliceCtxList);
        } else {
            return run(msg, sliceCtxList);
        }
    }

    protected Future<ReturnBiz<String>> submit(JobContext ctx, CountDownLatch countDownLatch) {
        return getTaskExecutor().submit(() -> {
            try {
                // The qualified super call reaches BaseExecutor.execute(JobContext) from inside
                // the lambda, which again avoids slicing a second time.
                return BaseSliceExecutor.super.execute(ctx);
            } finally {
                countDownLatch.countDown();
            }
        });
    }

    protected List<JobContext> slice(JobContext context) {
        JobConfigBean config=context.getJobConfig();
        String paramKey = PropertiesJob.JOB_CONFIG.slice_obj.getKey();
        String sliceObj=config.getConfigByKey(paramKey);
        // Without a slicing bean name, the original context becomes the only slice.
        if(StrUtil.isBlank(sliceObj)){
            //没有对象，默认单线程
            FutureJobLog.info("没有设置分片计算的对象参数[slice_obj],不执行分片");
            List<JobContext> rtn = new ArrayList<>();
            rtn.add(context);
            return rtn;
        }
        // The setting names a Spring bean that returns the slice contexts; a null or empty list
        // from it ends in the 500 result of execute.
        JobSlice slice=SpringUtil.getBean(sliceObj, JobSlice.class);
        return slice.slice(context);
    }
}
