/*
 * Carries one shard's rule, start value, end value, shard total and slice id. JobSlice builds
 * these from the job configuration, then copies their properties into each shard context's input
 * data.
 */
package com.calnotor.job.model;

public class SliceInfo {

    //分片规则(mod)
    String sMode;
    //分片开始值
    String sStart;
    //分片结束值
    String sEnd;
    //分片总数
    Integer sTot;
    // 职责模块id
    String sliceId;

    public SliceInfo() {
    }

    /**
     * The total arrives as text and is parsed here, so a value that is not an integer throws
     * NumberFormatException before the object exists.
     */
    public SliceInfo(String mode, String sStart, String end, String tot) {
        this.sMode = mode;
        this.sStart = sStart;
        this.sEnd = end;
        this.sTot = Integer.valueOf(tot);
    }

    public String getsMode() {
        return sMode;
    }

    public void setsMode(String sMode) {
        this.sMode = sMode;
    }

    public String getsStart() {
        return sStart;
    }

    public void setsStart(String sStart) {
        this.sStart = sStart;
    }

    public String getsEnd() {
        return sEnd;
    }

    public void setsEnd(String sEnd) {
        this.sEnd = sEnd;
    }

    public void setsTot(Integer sTot) {
        this.sTot = sTot;
    }

    public Integer getsTot() {
        return sTot;
    }

    public String getSliceId() {
        return sliceId;
    }

    public void setSliceId(String sliceId) {
        this.sliceId = sliceId;
    }
    
    /**
     * Joins slice id, start and end with dashes, e.g. id "a", start "0", end "9" gives "a-0-9"; a
     * null field appears as "null".
     */
    public String getJobCode() {
    	return getSliceId()+"-"+getsStart()+"-"+getsEnd();
    }
}
