/*
 * Holds three switches for tier data transformation. transform and onReduce start false, while
 * mergeTO starts true, so an instance that never sets mergeTO keeps it on.
 */
package com.calnotor.job.vo;

/**
 * tierDataTransform 的开关配置
 */
public class TransformVO {

    boolean transform;
    boolean onReduce;
    boolean mergeTO = true;

    public boolean isTransform() {
        return transform;
    }

    public void setTransform(boolean transform) {
        this.transform = transform;
    }

    public boolean isOnReduce() {
        return onReduce;
    }

    public void setOnReduce(boolean onReduce) {
        this.onReduce = onReduce;
    }

    public boolean isMergeTO() {
        return mergeTO;
    }

    public void setMergeTO(boolean mergeTO) {
        this.mergeTO = mergeTO;
    }
}
