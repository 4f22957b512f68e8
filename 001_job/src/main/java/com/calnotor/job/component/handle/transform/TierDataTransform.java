/*
 * Collects parsed rows per business key into a TransformResult map kept in the job's input data.
 * At reduce time it merges one key's entry with the reduced rows into the batch's transform
 * result. transform and onReduce each parse a TransformVO from the job's config parameter to
 * decide whether to act. merge then reads the key column and the TransformResult map from the
 * super context's job config and takes that key's entry out of the map. Rows are always forwarded
 * unchanged.
 */
package com.calnotor.job.component.handle.transform;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.log.StaticLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;
import com.calnotor.job.utils.CharmapUtil;
import com.calnotor.job.vo.TransformVO;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TierDataTransform implements Transform {
	
	@Override
	public String name() {
		return "tierDataTransform";
	}
	
	@Override
	public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform pipeline) {
		JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
		
		// The VO's flags choose which steps run: isTransform gates row collection, isOnReduce
		// gates the reduce parse, and isMergeTO is checked in merge.
		TransformVO transformVO = JSON.parseObject(jobConfig.getConfigPara(),TransformVO.class);
		
		if (transformVO != null && transformVO.isTransform()) {
			Map<String, Object> inputData = jobConfig.getInputData();
			
			//数据处理
			Map<String, Object> dataParseMap = CharmapUtil.parseData(jobConfig.getWriterSqlstr(), data);
			
			//处理当前层级数据
			Map<String, Map<String, Object>> allFirstDataMap = new HashMap<>();
			
			//需要在jobConfig配置biz_key_col 
			String bizKey = batchContext.getJobContext().getJobConfig().getBizKeyCol();
			
			// The parsed row is keyed by the text of the configured biz_key_col's value.
			allFirstDataMap.put(MapUtil.getStr(data, bizKey), dataParseMap);
			// The map accumulated from earlier rows, or null before the first row.
			@SuppressWarnings("unchecked")
			Map<String, Map<String, Object>> objectMap = (Map) batchContext.getJobContext().getJobConfig().getInputData().get("TransformResult");
			
			//如果为空的情况表示为第一级
			if (objectMap == null) {
				objectMap = new HashMap<>();
			}
			if (!objectMap.isEmpty()) {
				// Entries already in the map are added after the new one, so an earlier row with
				// the same key keeps its parsed data and this row's is dropped.
				allFirstDataMap.putAll(objectMap);
			}
			
			//重新构建inputData
			inputData.put("TransformResult", allFirstDataMap);
			
			// The rebuilt map is written back through setInputData, so the next row finds it under
			// TransformResult.
			jobConfig.setInputData(inputData);
		}
		
		// The row is forwarded whether or not collection ran.
		pipeline.onNext(this, batchContext, data);
	}
	
	@Override
	public void onReduce(BatchContext batchContext) {
		JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
		TransformVO transformVO = JSON.parseObject(jobConfig.getConfigPara(),TransformVO.class);
		// When the VO is null or isOnReduce is false, the on-reduce container is left as it was.
		if(transformVO!=null&&transformVO.isOnReduce()) {
			List<Map<String, Object>> dataList = batchContext.getDataContainer();
			dataList = CharmapUtil.parseData(jobConfig.getWriterSqlstr(),dataList);
			batchContext.setOnReducedataContainer(dataList);
		}
		
		// merge is called in every case, even with a null VO.
		merge(batchContext,transformVO);
	}
	
	public void merge(BatchContext batchContext,TransformVO transformVO){
		// Only a present VO with isMergeTO false skips merging; a null VO still merges.
		if(transformVO!=null&&!transformVO.isMergeTO()) {
			return;
		}
		
		StaticLog.info("合并上下文中的参数。构建输出数据");
		JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig(); 
		JSONObject writerParaJson = jobConfig.getWriterParaJson();
		if(writerParaJson == null) {
			// Missing writer parameters are reported through PARAM_ERROR.
			SysExceptionEnum.PARAM_ERROR.throwThisException("TierDataTransform.merge", "数据合并出现错误", "合并参数未配置");
			return;
		}
		Map<String,Object> dataResultMap = new HashMap<>();
		// The key column comes from the super context's job config, but the key's value comes from
		// this job's own input data.
		String bizKey = batchContext.getJobContext().getSuperContext().getJobConfig().getKeycol();
		String bizKeyValue = MapUtil.getStr(jobConfig.getInputData(), bizKey);
		
		Map<String, Object> objectMapTemp = (Map) batchContext.getJobContext().getSuperContext().getJobConfig().getInputData().get("TransformResult");
		
		StaticLog.info("处理主键:{};对应的明细行:{}",bizKeyValue,objectMapTemp.size()); 
		// The entry stored for this key by transform.
		Map<String,Object> objectMap = (Map) objectMapTemp.get(bizKeyValue);
		Object transform = writerParaJson.get("transform");
		
		// The reduced rows go into that entry under the text of the writer parameter onReduce.
		// With no such parameter, String.valueOf gives the key "null".
		objectMap.put(String.valueOf(writerParaJson.get("onReduce")), batchContext.getOnReducedataContainer());
		
		// For example, writer parameters {"transform":"detail","onReduce":"lines"} give {detail:
		// entry}, where the entry holds the parsed row fields plus lines. Without transform, the
		// entry's fields become the top-level result.
		if(transform != null && CharSequenceUtil.isNotBlank(String.valueOf(transform))) {
			dataResultMap.put(String.valueOf(transform), objectMap);
		}else {
			dataResultMap.putAll(objectMap);
		}
		 
		// Removing the key means a later merge for the same key finds no entry.
		objectMapTemp.remove(bizKeyValue);
		
		batchContext.setTransformResultMap(dataResultMap);
		
	}

}
