/*
 * Assembles a transform pipeline from a job's comma-separated process_objname list, resolving each
 * name through TransformRegistry. A non-empty pipeline is ended with BatchContextEndOp, which
 * stores the row in the batch context.
 */
package com.calnotor.job.utils;

import cn.hutool.core.util.StrUtil;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.Map;

/**
 * @description 单个量的数据转换器
 */
public class TransformBuilder {

    public static Transform over = new BatchContextEndOp();
    public static PipelineTransform build(JobContext ctx) {
        String name = ctx.getJobConfig().getProcess_objname();
        PipelineTransform rtn = null;
        // A blank name list means no pipeline: null is returned and no end step is added.
        if (StrUtil.isBlank(name)) {
            return rtn;
        }
        String[] objs = name.split(",");
        for (String obj : objs) {
            // Example: 'a, b' splits into 'a' and ' b'. The registry trims names, so both resolve,
            // giving a, then b, then BatchContextEndOp.
            Transform transform = TransformRegistry.getInstance().getByName(obj);
            if (transform == null) {
                SysExceptionEnum.BEAN_NOT_DEFINE.throwThisException(obj);
            } else {
                if (rtn == null) {
                    rtn = PipelineTransform.build(transform);
                } else {
                    rtn.add(transform);
                }
            }
        }
        if(rtn != null){
            rtn.add(over);
        }
        return rtn;
     }

    public static class BatchContextEndOp implements Transform {
        @Override
        public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform next) {
            // Final step: puts the row into the batch and never calls next, so nothing runs after
            // it.
            batchContext.putData(data);
        }

        @Override
        public String name() {
            return "BatchContextEndOp";
        }

        @Override
        public boolean isSingle() {
            return true;
        }

    }
}
