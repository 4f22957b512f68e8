/*
 * Record of one transaction of a job run: identity (transId, job code, name, run id, batch
 * number), status, execution times, counts, key and time bounds, last error and input parameters.
 * Fields marked @PropIgnore, namely the Db handle, its transaction Session and the retry flag, are
 * skipped by Hutool bean-property conversion, so they stay in memory only. The four-argument
 * constructor assigns a fresh transId; the no-argument one leaves it 0 for setters to fill.
 */
package com.calnotor.job.model;

import cn.hutool.core.annotation.PropIgnore;
import cn.hutool.db.Db;
import cn.hutool.db.Session;

import com.calnotor.common.utils.UniqueUtils;

import java.util.Date;

public class JobTrans {
    long transId;
    String jobCode;
    String jobName;

    /**
     * Read and written through getSaveDb and setSaveDb rather than a db accessor pair.
     */
    @PropIgnore
    Db db;

    @PropIgnore
    Session transactionSession;

    String jobId;
    int batchNo = 0;

    int status;

    Date execStartTime;
    Date execEndTime;

    int execCount = 0;

    int rowCount = 0;

    /**
     * Begin and end key bounds; separate fields hold timestamp and Date bounds, and this class
     * derives none of them from the others.
     */
    String transBeginKey;
    String transEndKey;

    long transBeginTimestamp;
    long transEndTimestamp;

    Date transBeginTime;
    Date transEndTime;

    String lastErrMsg;
    String inputDataParam;

    @PropIgnore
    boolean retry = false;


    /**
     * transId comes from UniqueUtils.genPhKey; every other field keeps its default, e.g. status 0,
     * rowCount 0, execCount 0.
     */
    public JobTrans(String jobCode, String jobName, String jobId, int batchNo) {
        this.jobCode = jobCode;
        this.transId = UniqueUtils.genPhKey();
        this.jobName = jobName;
        this.jobId = jobId;
        this.batchNo = batchNo;
    }


    /**
     * Leaves transId at 0 and every other field at its default.
     */
    public JobTrans() {
    }

    public String getJobCode() {
        return jobCode;
    }

    public void setJobCode(String jobCode) {
        this.jobCode = jobCode;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public int getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(int batchNo) {
        this.batchNo = batchNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getExecStartTime() {
        return execStartTime;
    }

    public void setExecStartTime(long execStartTime) {
        // Takes epoch milliseconds and wraps them in a new Date; the Date overload further down
        // stores the given object itself.
        this.execStartTime = new Date(execStartTime);
    }

    public Date getExecEndTime() {
        return execEndTime;
    }

    public void setExecEndTime(long execEndTime) {
        this.execEndTime = new Date(execEndTime);
    }

    public String getTransBeginKey() {
        return transBeginKey;
    }

    public void setTransBeginKey(String transBeginKey) {
        this.transBeginKey = transBeginKey;
    }

    public String getTransEndKey() {
        return transEndKey;
    }

    public void setTransEndKey(String transEndKey) {
        this.transEndKey = transEndKey;
    }

    public long getTransBeginTimestamp() {
        return transBeginTimestamp;
    }

    public void setTransBeginTimestamp(long transBeginTimestamp) {
        this.transBeginTimestamp = transBeginTimestamp;
    }

    public long getTransEndTimestamp() {
        return transEndTimestamp;
    }

    public void setTransEndTimestamp(long transEndTimestamp) {
        this.transEndTimestamp = transEndTimestamp;
    }

    public Date getTransBeginTime() {
        return transBeginTime;
    }

    public void setTransBeginTime(Date transBeginTime) {
        this.transBeginTime = transBeginTime;
    }

    public Date getTransEndTime() {
        return transEndTime;
    }

    public void setTransEndTime(Date transEndTime) {
        this.transEndTime = transEndTime;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public long getTransId() {
        return transId;
    }

    public void setTransId(long transId) {
        this.transId = transId;
    }

    public Db getSaveDb() {
        return db;
    }

    public void setSaveDb(Db db) {
        this.db = db;
    }

    public String getLastErrMsg() {
        return lastErrMsg;
    }

    public void setLastErrMsg(String lastErrMsg) {
        this.lastErrMsg = lastErrMsg;
    }

    public String getInputDataParam() {
        return inputDataParam;
    }

    public void setInputDataParam(String inputDataParam) {
        this.inputDataParam = inputDataParam;
    }


    public boolean isRetry() {
        return retry;
    }

    public void setRetry(boolean retry) {
        this.retry = retry;
    }

    public void setExecStartTime(Date execStartTime) {
        // Stores the caller's Date object itself, so later changes to that object show up here.
        this.execStartTime = execStartTime;
    }

    public void setExecEndTime(Date execEndTime) {
        this.execEndTime = execEndTime;
    }

    public int getExecCount() {
        return execCount;
    }

    public void setExecCount(int execCount) {
        this.execCount = execCount;
    }


    public Session getTransactionSession() {
        return transactionSession;
    }

    public void setTransactionSession(Session transactionSession) {
        this.transactionSession = transactionSession;
    }
}
