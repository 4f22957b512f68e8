/*
 * Batch context whose putData computes a sharding key for each row through getShardingKey, a hook
 * subclasses can override, then decrements the inherited pendingCount; the row itself is not
 * stored, and the base hook returns null.
 */
package com.calnotor.job.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShardingBatchContext extends BatchContext {
    public ShardingBatchContext(BatchContext lastBatch) {
        super(lastBatch);
    }


    Map<String, List<Map<String, Object>>> mapDataContainer = new HashMap<String, List<Map<String, Object>>>();

    public ShardingBatchContext(JobContext jobContext, String curStep) {
        super(jobContext, curStep);
    }


    @Override
    public void putData(Map<String, Object> data) {
        this.getShardingKey(data);
        pendingCount.getAndDecrement();
    }

    protected String getShardingKey(Map<String, Object> data) {

        return null;
    }

}
