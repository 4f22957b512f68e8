/*
 * Holds a shard index and a shard total, set in the constructor and exposed only through getters.
 */
package com.calnotor.job.model;

/**
 * 调度分片信息
 */
public class ShardingInfo {

    int index;
    int total;

    public ShardingInfo(int index, int total) {
        this.index = index;
        this.total = total;
    }

    public int getIndex() {
        return index;
    }

    public int getTotal() {
        return total;
    }
}
