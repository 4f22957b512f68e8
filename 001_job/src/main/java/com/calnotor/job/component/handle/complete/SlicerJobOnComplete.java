/*
 * Writes a sliced job's final status into rpt_job_task_slicer in the read database, matched on
 * task_id. Any failure is turned into a SysExceptionEnum.SQL_ERROR exception.
 */
package com.calnotor.job.component.handle.complete;

import cn.hutool.db.Db;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.JobComplete;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

/**
 * @Description: 分片任务执行完成后，更新分片任务的执行结果
 */
public class SlicerJobOnComplete implements JobComplete{

    @Override
    public void onComplete(JobContext context) {

        try {
            context.debug("任务执行结束，更新执行结果");
            JobConfigBean jobConfig = context.getJobConfig();
            Db db = DbFactory.getDb(jobConfig.getReadDb());
            //rpt_job_task_slicer status 字段修改为实际任务的状态
            String sql = " update rpt_job_task_slicer set status=? where task_id=? ";
            // The task_id comes from the job's transId, and the status stored is the context
            // status at the time this runs.
            db.execute(sql,context.getStatus(),context.getJobConfig().getTransId());
        } catch (Exception e) {
            SysExceptionEnum.SQL_ERROR.throwThisException("更新分片任务执行状态失败");
        }
    }
}
