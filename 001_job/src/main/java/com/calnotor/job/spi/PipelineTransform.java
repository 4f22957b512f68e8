/*
 * Chains transforms in insertion order. add appends after the most recent transform by recording
 * it as that transform's successor in a map. doTransform hands a row to the head, and each
 * transform forwards it by calling onNext, which finds its successor. start and reduce walk the
 * same chain from the head to the end.
 */
package com.calnotor.job.spi;

import com.calnotor.job.model.BatchContext;

import java.util.LinkedHashMap;
import java.util.Map;

public class PipelineTransform {
    Transform head;
    Transform cur;
    Transform last;

    /**
     * Maps each transform to the one added after it; it stays null until the first add.
     */
    Map<Transform, Transform> link;

    public static PipelineTransform build(Transform transform) {
        PipelineTransform pipeline = new PipelineTransform();
        pipeline.add(transform);
        return pipeline;
    }

    public void add(Transform transform) {
        // The first transform becomes head and current and creates the link map; later ones link
        // from the current transform.
        if (this.head == null) {
            this.head = transform;
            this.cur = transform;
            link = new LinkedHashMap<>();
            return;
        }
        link.put(this.cur, transform);
        this.cur = transform;
    }

    private Transform getNext(Transform transform) {
        return link.get(transform);
    }


    /**
     * Follows the chain from head, so the final transform and a single transform get onStart too.
     */
    public void start(BatchContext ctx) {
        for (Transform transform = head; transform != null; transform = getNext(transform)) {
            transform.onStart(ctx);
        }
    }

    /**
     * Needs at least one transform added first, since it calls the head directly.
     */
    public void doTransform(BatchContext ctx, Map<String, Object> data) {
        head.transform(ctx, data, this);
    }

    public void onNext(Transform transform, BatchContext ctx, Map<String, Object> data) {
        Transform next = getNext(transform);
        // The final transform has no successor, so forwarding from it ends the row's trip
        // silently.
        if (next == null) return;
        next.transform(ctx, data, this);
    }

    /**
     * Like start, this visits every transform from head to the final one.
     */
    public void reduce(final BatchContext ctx) {
        for (Transform transform = head; transform != null; transform = getNext(transform)) {
            transform.onReduce(ctx);
        }
    }

}
