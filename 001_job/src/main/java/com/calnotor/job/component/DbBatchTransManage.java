/*
 * Keeps a job batch's transaction record in a transaction table and, in consistency transaction
 * mode, wraps the batch's work in a database session transaction. A batch is expected to call
 * writeAheadLog first, which inserts the record for a new transaction, then startTrans, which
 * opens the session and marks retries, then endTrans, which writes the final status and commits or
 * rolls back. The Db and Session chosen for a batch are cached on its JobTrans so these steps
 * share them. getLastTrans and getRetryTrans read earlier records back to find the transaction a
 * new run continues from or repeats.
 */
package com.calnotor.job.component;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.db.Session;
import cn.hutool.json.JSONUtil;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.JobTrans;
import com.calnotor.job.spi.BatchTransManage;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Holds no fields; the Db and Session belonging to a batch are kept on that batch's JobTrans.
 */
public class DbBatchTransManage implements BatchTransManage {
    /**
     * Consistency mode writes to the job's own transaction database, the same one getSession opens
     * a session on; every other mode uses the system-wide default transaction database named in
     * system config.
     */
    private Db getTransDb(JobConfigBean jobConfig) {
        Db db = null;
        if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
            //严格事物模式使用配置中指定的事物库
            String dbName = jobConfig.getTransDb();
            db = DbFactory.getDb(dbName);
        } else {
            String dbName = PropertiesJob.SYS_CONFIG.default_trans_db.getVal(0L);
            db = DbFactory.getDb(dbName);
        }
        return db;
    }

    /**
     * Opens a fresh Session on the job's configured transaction datasource whatever the mode;
     * openTransaction stores it on JobTrans so later steps reuse that one session.
     */
    private Session getSession(JobConfigBean jobConfig) {
        Session session = null;
        String dbName = jobConfig.getTransDb();
        session = Session.create(DbFactory.getDs(dbName));

        return session;
    }

    /**
     * 写入预写日志
     */
    @Override
    public void writeAheadLog(BatchContext batchContext) {
        //生成日志前缀
        String logMsg = batchContext.getBatchKey() + ".writeAheadLog-->";
        JobContext jobCtx = batchContext.getJobContext();
        JobTrans trans = batchContext.getTransInfo();
        JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();

        // Caches the chosen Db on the transaction so startTrans and the later status updates write
        // to the same database.
        Db db = trans.getSaveDb();
        if (db == null) {
            db = getTransDb(jobConfig);
            trans.setSaveDb(db);
        }
        //如果是非重试事物，需要写入预写日志
        if (!trans.isRetry()) {
            //记录传入参数
            trans.setInputDataParam(JSONUtil.toJsonStr(jobConfig.getInputData()));
            //事物模式为0或2时写入预写日志
            if (String.valueOf(PropertiesJob.trans_mode.single_ins_update).equals(jobConfig.getTransMode()) ||
                    String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
                // Retry transactions never reach this insert because their row already exists and
                // was read back by getRetryTrans.
                try {
                    db.insert(Entity.create(jobConfig.getTransTable()).parseBean(trans, true, true));
                } catch (SQLException th) {
                    // Records the failure on the job context and logs it before raising it as a
                    // SQL error.
                    jobCtx.setExceptionStatus(th);
                    jobCtx.error(th, logMsg + "预写事物日志");
                    SysExceptionEnum.SQL_ERROR.throwError(th, logMsg + "预写事物日志");
                }
            }
        }
    }

    /**
     * 开始事物，如果是重试事物，需要修改事物表状态为重试运行
     */
    @Override
    public void startTrans(BatchContext batchContext) {
        JobTrans trans = batchContext.getTransInfo();
        JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
        Db db = trans.getSaveDb();
        if (db == null) {
            db = getTransDb(jobConfig);
            trans.setSaveDb(db);
        }
        //开启事务模式
        openTransaction(batchContext);

        //如果是重试事物，需要修改事物状态
        if (trans.isRetry()) {
            // The retry status update runs after openTransaction, so in consistency mode it goes
            // through the open session and is committed or rolled back with the batch's work; in
            // other modes it is written straight away through the Db.
            trans.setStatus(PropertiesJob.JOB_STATUS.retry);
            if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
                updateTransStatusTrans(jobConfig, trans, true);
            } else {
                updateTransStatus(jobConfig, trans, true);
            }
        }
    }

    /**
     * True only for consistency mode, the one mode in which openTransaction opens a Session.
     */
    private boolean useSession(BatchContext batchContext) {
        return String.valueOf(PropertiesJob.trans_mode.consistency).equals(batchContext.getJobContext().getJobConfig().getTransMode());
    }

    @Override
    public void endTrans(BatchContext batchContext) {
        JobTrans trans = batchContext.getTransInfo();
        JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
        //记录传入参数
        trans.setInputDataParam(JSONUtil.toJsonStr(jobConfig.getInputData()));
        FutureJobLog.debug(batchContext.getBatchKey() + "-->endTrans");
        // A successful consistency-mode batch writes its end status inside the session and commits
        // both together; commitTrans sits in finally so the session is closed even if the update
        // throws, and it re-reads the batch status to decide between commit and rollback.
        if (useSession(batchContext)) {
            if (PropertiesJob.JOB_STATUS.success == batchContext.getStatus()) {
                try {
                    updateTransStatusTrans(jobConfig, trans, false);
                } catch (Throwable th) {
                    FutureJobLog.error(batchContext.getBatchKey() + "-->endTrans-->bySession" + th.getMessage());
                    batchContext.failed(th);
                } finally {
                    commitTrans(batchContext);
                }
            } else {
                // A batch that did not succeed is rolled back first, then its end status is
                // written through the Db outside the session, so the status record is kept rather
                // than discarded by the rollback.
                commitTrans(batchContext);
                try {
                    updateTransStatus(jobConfig, trans, false);
                } catch (Throwable th) {
                    FutureJobLog.error("endTrans-->byError" + th.getMessage());
                    batchContext.failed(th);
                }
            }
        } else {
            // Errors while saving the end status go to batchContext.failed instead of being thrown
            // out of endTrans.
            try {
                updateTransStatus(jobConfig, trans, false);
            } catch (Throwable th) {
                FutureJobLog.error("endTrans-->byDb" + th.getMessage());
                batchContext.failed(th);
            }
        }
    }

    /**
     * Uses the cached Db, falling back to getTransDb without caching the result; updateStatusSql
     * supplies the new column values and trans_id selects the row.
     */
    private void updateTransStatus(JobConfigBean jobConfig, JobTrans trans, boolean start) {
        Db db = trans.getSaveDb();
        if (db == null) {
            db = getTransDb(jobConfig);
        }
        try {
            db.update(updateStatusSql(jobConfig, trans, start),
                    Entity.create(jobConfig.getTransTable()).set("trans_id", trans.getTransId()));
        } catch (SQLException th) {
            SysExceptionEnum.SQL_ERROR.throwError(th, trans.getTransId() + "-->更新事物表状态");
        }
    }

    /**
     * Same update as updateTransStatus but sent through the session opened by openTransaction, so
     * it only takes effect when commitTrans commits; that session must already be set on JobTrans.
     */
    private void updateTransStatusTrans(JobConfigBean jobConfig, JobTrans trans, boolean start) {
        try {
            FutureJobLog.debug("更新事物表状态--开始->updateTransStatusTrans:" + trans.getTransId());
            trans.getTransactionSession().update(updateStatusSql(jobConfig, trans, start),
                    Entity.create(jobConfig.getTransTable()).set("trans_id", trans.getTransId()));
            FutureJobLog.debug("更新事物表状态--成功->updateTransStatusTrans:" + trans.getTransId());
        } catch (SQLException th) {
            SysExceptionEnum.SQL_ERROR.throwError(th, "更新事物表状态->updateTransStatusTrans:" + trans.getTransId());
        }
    }

    /**
     * 更新事物表的状态信息
     */
    private Entity updateStatusSql(JobConfigBean jobConfig, JobTrans trans, boolean start) {
        Entity update;
        // The start form stamps the start time and clears any error left by an earlier run; the
        // end form stamps the end time, keeps at most 1000 characters of the error and counts this
        // run, e.g. exec_count 2 is stored as 3.
        if (start) {
            update = Entity.create(jobConfig.getTransTable()).set("status", trans.getStatus())
                    .set("exec_start_time", new Date())
                    .set("last_err_msg", "");
        } else {
            update = Entity.create(jobConfig.getTransTable()).set("status", trans.getStatus())
                    .set("exec_end_time", new Date())
                    .set("last_err_msg", StrUtil.subWithLength(trans.getLastErrMsg(), 0, 1000))
                    .set("exec_count", trans.getExecCount() + 1);
        }
        return update;
    }

    /**
     * Asks for the greatest end time among this job's transactions, from trans_end_timestamp for
     * UTC jobs or trans_end_time otherwise; a job with no rows yields null, which getLastTrans
     * treats as never initialized.
     */
    public Object getMaxTime(Db db, JobConfigBean jobConfig){
        Entity entity = Entity.create(jobConfig.getTransTable()).set("job_code", jobConfig.getTrueJobCode());
        if (jobConfig.isUtcTime()) {
            entity.setFieldNames("max(trans_end_timestamp) as last");
        } else if(!jobConfig.isUtcTime()) {
            entity.setFieldNames("max(trans_end_time) as last");
        } else {
            SysExceptionEnum.PARAM_ERROR.throwThisException("getLastTrans", "时间戳列", "必须定义");
        }
        List<Entity> max = null;
        try {
             max = db.find(entity);
        } catch (SQLException th){
            SysExceptionEnum.SQL_ERROR.throwError(th, "查询最大事物时间戳");
        }

        if (max == null || max.size() == 0) return null;
        return max.get(0).get("last");
    }

    /**
     * 查询最大时间戳对应的最后一个事物
     */
    @Override
    public JobTrans getLastTrans(JobConfigBean jobConfig) {
        //如果事物模式为99，不使用上一个事物
        if (jobConfig.getTransMode().equals(String.valueOf(PropertiesJob.trans_mode.no_transitional))) {
            return null;
        }
        // Two-step lookup: getMaxTime finds the latest end time, then every row of this job with
        // exactly that time is read so any tie can be broken below.
        Db db = getTransDb(jobConfig);
        Object lastTime = getMaxTime(db, jobConfig);

        if (lastTime == null)
            return null; //表示未初始化
        //查询最大时间戳对应的事物
        Entity entity = Entity.create(jobConfig.getTransTable()).set("job_code", jobConfig.getTrueJobCode());
        if (jobConfig.isUtcTime()) {
            entity.set("trans_end_timestamp", lastTime);
        } else if(!jobConfig.isUtcTime()) {
            entity.set("trans_end_time", lastTime);
        } else {
            SysExceptionEnum.PARAM_ERROR.throwThisException("getLastTrans", "时间戳列", "必须定义");
        }
        List<Entity> trans = null;
        try {
            trans = db.find(entity);
        } catch (SQLException th){
            SysExceptionEnum.SQL_ERROR.throwError(th, "查询最大事物列表");
        }

        if (trans == null || trans.size() == 0)
            return null;
        // Several rows may share the same maximum end time; the greatest trans_end_key breaks the
        // tie, compared as numbers when both keys are numbers and as text otherwise.
        Entity bean = trans.stream().max((o1, o2) -> {
            // E.g. keys "9" and "10" are both numbers, so 10 wins; compared as text, "9" would
            // rank above "10".
            String k1 = o1.getStr("trans_end_key"), k2 = o2.getStr("trans_end_key");
            return NumberUtil.isNumber(k1) && NumberUtil.isNumber(k2)
                    ? NumberUtil.toBigDecimal(k1).compareTo(NumberUtil.toBigDecimal(k2)) : k1.compareTo(k2);
        }).get();
        // Maps the winning row's columns onto a new JobTrans.
        return bean.toBean(JobTrans.class);
    }

    /**
     * 查询重试事物
     */
    @Override
    public JobTrans getRetryTrans(JobConfigBean jobConfig) {
        long transId = jobConfig.getRetryTransId();
        // A retry id of 0 means no id was given, so the call is rejected before any query runs.
        if (transId == 0L) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("重试任务", "重试事物ID", "不能为空");
        }

        Db db = getTransDb(jobConfig);

        Entity entity = Entity.create(jobConfig.getTransTable()).set("trans_id", transId);
        List<JobTrans> trans = null;

        try {
            trans = db.find(entity, JobTrans.class);
        } catch (SQLException th){
            SysExceptionEnum.SQL_ERROR.throwError(th, "查询重试数据");
        }

        if (trans == null || trans.size() == 0) {
            SysExceptionEnum.SQL_ERROR.throwThisException("查询重试数据", "没有查到[" + transId + "]的数据");
        }

        // The first row matching the trans_id is used and flagged as a retry, which makes
        // writeAheadLog skip its insert and startTrans set the retry status.
        JobTrans rtn = trans.get(0);
        rtn.setRetry(true);
        return rtn;
    }

    /**
     * 开启事物
     */
    private void openTransaction(BatchContext batchContext) {
        JobTrans trans = batchContext.getTransInfo();
        JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
        //开启事务模式
        if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
            // Only consistency mode gets a session; one already on JobTrans is reused, otherwise a
            // new one is created and stored there for the status updates and commitTrans.
            Session session = trans.getTransactionSession();
            if (session == null) {
                session = getSession(jobConfig);
                batchContext.getTransInfo().setTransactionSession(session);
            }
            try {
                session.beginTransaction();
                FutureJobLog.debug(batchContext.getBatchKey() + "-->openTransaction");
            } catch (Exception e) {
                SysExceptionEnum.SQL_ERROR.throwError(e, "严格事物模式，开启事物出现异常");
            }
        }
    }

    /**
     * 存储事物信息
     */
    private Entity endTransWithDb(BatchContext batchContext) {
        JobTrans trans = batchContext.getTransInfo();
        JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
        // Consistency mode insists on the Db already cached on JobTrans; other modes may fall back
        // to the default transaction database.
        Db db = trans.getSaveDb();
        if (db == null) {
            if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
                SysExceptionEnum.PARAM_ERROR.throwThisException("endTrans", "使用一致性事物时", "必须在事物信息中传入数据源Db");
            } else {
                db = getTransDb(jobConfig);
            }
        }
        Entity entity = new Entity();
        try {
            FutureJobLog.debug(batchContext.getBatchKey() + "-->endTransWithDb");
            // Counts existing rows for this trans_id: if one exists, only its end status is
            // updated, otherwise the whole bean is inserted as a new row.
            long record = db.count(" select count(*) from jobtranslog where trans_id=? ", trans.getTransId());
            entity = Entity.create(jobConfig.getTransTable()).parseBean(trans, true, true);
            if (record > 0) {
                updateTransStatus(jobConfig, trans, false);
            } else {
                db.insert(entity);
            }
        } catch (SQLException th) {
            SysExceptionEnum.SQL_ERROR.throwError(th, "保存事务信息");
        }
        // The Entity built from the bean is returned on both paths so the caller can copy it
        // elsewhere.
        return entity;
    }

    /**
     * 事物记录
     */
    private void endTranscationControl(BatchContext batchContext) {
        JobTrans trans = batchContext.getTransInfo();
        JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
        // Consistency mode requires a session already on JobTrans; in other modes a new one is
        // created here.
        Session session = trans.getTransactionSession();
        if (session == null) {
            if (String.valueOf(PropertiesJob.trans_mode.consistency).equals(jobConfig.getTransMode())) {
                SysExceptionEnum.PARAM_ERROR.throwThisException("endTrans", "使用一致性事物时", "必须在事物信息中传入数据源Db");
            } else {
                session = getSession(jobConfig);
            }
        }
        FutureJobLog.debug(batchContext.getBatchKey() + "-->endTranscationControl");
        try {
            // Writes the start-form status through the transaction session; when the whole job has
            // failed, the record is also saved through the Db and copied to the config database.
            updateTransStatusTrans(jobConfig, trans, true);
            if (batchContext.getJobContext().getStatus() == PropertiesJob.JOB_STATUS.failed) {
                Entity entity = endTransWithDb(batchContext);
                moveTransErrorLocal(batchContext, entity);
            }
        } catch (Exception th) {
            // Any failure here marks the whole job failed before it is raised as a SQL error.
            batchContext.getJobContext().setStatus(PropertiesJob.JOB_STATUS.failed);
            SysExceptionEnum.SQL_ERROR.throwError(th, "保存事务信息");
        }
    }

    private void moveTransErrorLocal(BatchContext batchContext, Entity entity) {
        try {
            // Copies the record into the config database; errors are only printed, so a failed
            // copy does not interrupt the caller.
            Db localDb = DbFactory.getDb(PropertiesJob.SYS_CONFIG.config_db.getVal(0L));
            localDb.insert(entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交或回滚事物
     */
    private void commitTrans(BatchContext batchContext) {
        JobTrans trans = batchContext.getTransInfo();
        Session session = trans.getTransactionSession();
        // Without a session there is nothing to commit or roll back.
        if (session != null) {
            try {
                // Any status other than success rolls back, so a batch marked failed while its end
                // status was being saved is not committed.
                if (PropertiesJob.JOB_STATUS.success != batchContext.getStatus()) {
                    session.quietRollback();
                    FutureJobLog.debug(batchContext.getBatchKey() + "-->rollbackTrans");
                } else {
                    session.commit();
                    FutureJobLog.debug(batchContext.getBatchKey() + "-->commitTrans");
                }
            } catch (Exception e) {
                // A commit error marks the job failed and rolls back; the session is closed in
                // every case.
                batchContext.getJobContext().setStatus(PropertiesJob.JOB_STATUS.failed);
                e.printStackTrace();
                session.quietRollback();
            } finally {
                session.close();
            }
        }
    }
}
