/*
 * Passes rows through unchanged and, at reduce time, replaces the batch's collected rows with
 * multilevel MDM table rows. onReduce takes the type from the job's read SQL string and builds the
 * levels for getCurEntId from whatever the data container holds. It stores each result back as an
 * Entity with underscore column names.
 */
package com.calnotor.job.component.handle.transform;

import cn.hutool.db.Entity;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;
import com.calnotor.job.utils.ocmmdm.BuilderMdmMultilevelTableUtils;
import com.calnotor.job.utils.ocmmdm.MdmUtils;
import com.calnotor.job.utils.ocmmdm.MultilevelTableBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CastAsMdmLevel implements Transform {
	
	@Override
	public String name() {
		return "castAsMdmLevel";
	}
	
	@Override
	public String desc() {
		return "把数据转换为mdm_level表结构";
	}
	
	@Override
	public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform pipeline) {
		// 回避transform步骤
		pipeline.onNext(this, batchContext, data);
		
	}
	
	@Override
	public void onReduce(BatchContext batchContext) {
		
		JobContext jobCtx = batchContext.getJobContext();
		
		JobConfigBean jobConfig = jobCtx.getJobConfig();
		
		String mdmType = jobConfig.getReadSqlstr();
		
		// Whether corp joining applies is decided by MdmUtils.needJointCorp from the same type
		// string.
		List<MultilevelTableBean> mdmData = BuilderMdmMultilevelTableUtils.builderLevel(jobConfig.getCurEntId(),
		                                                                                mdmType,
		                                                                                MdmUtils.needJointCorp(mdmType),
		                                                                                batchContext.getDataContainer());
		
		List<Map<String, Object>> outData = new ArrayList<>();
		for (Object data : mdmData) {
			Entity entity = Entity.create().parseBean(data, true, false);
			outData.add(entity);
		}
		
		// The container is replaced, not appended to, so anything reading it after the reduce sees
		// only the built level rows.
		batchContext.setDataContainer(outData);
		
	}
}
