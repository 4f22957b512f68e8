/*
 * Reshapes each row into a business-dictionary record and forwards it as a hutool Entity, skipping
 * any row whose code was already seen. transform reads the field mapping, and toBizDict applies it
 * and checks the code against a set kept in the batch context's extra data. Only a new code
 * produces a record for pipeline.onNext; the record also takes the current time and the job's read
 * SQL string.
 */
package com.calnotor.job.component.handle.transform;

import cn.hutool.core.map.MapUtil;
import cn.hutool.db.Entity;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.MappingUtil;
import com.calnotor.job.utils.ocmmdm.BizDictDetailBean;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CastAsBizDict implements Transform {
	
	@Override
	public String name() {
		return "castAsBizDict";
	}
	
	@Override
	public String desc() {
		return "把数据转换为字典格式";
	}
	
	/**
	 * Default mapping for the code and name fields. It is used alone when the job sets no JSON
	 * mapping, and as the base that a JSON mapping overrides.
	 */
	Map<String, Object> defMapping = new HashMap<String, Object>() {{
		put("code", "#code");
		put("name", "#name");
	}};
	
	@Override
	public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform pipeline) {
		
		// 构建一个与字典表结构匹配的数据
		
		Map<String, Object> mapping = getMapping(batchContext);
		
		BizDictDetailBean dict = toBizDict(batchContext, data, mapping);
		// A null dict means the code was a duplicate, so nothing is forwarded for this row.
		if (dict == null) {
			return;
		}
		
		// parseBean with true and false turns bean property names into underscore column names and
		// keeps null properties as entries.
		Entity entity = Entity.create().parseBean(dict, true, false);
		
		pipeline.onNext(this, batchContext, entity);
		
	}
	
	private Map<String, Object> getMapping(BatchContext batchContext) {
		
		JobContext jobCtx = batchContext.getJobContext();
		
		JobConfigBean jobConfig = jobCtx.getJobConfig();
		
		String mapStr = jobConfig.getWriteParaByKey("mapping");
		
		Map<String, Object> mapping;
		// Keys from the job's JSON mapping are added after the defaults, so a job entry for code
		// or name replaces the default one.
		if (JSONUtil.isJson(mapStr)) {
			mapping = new HashMap<>();
			mapping.putAll(defMapping);
			mapping.putAll((JSONObject) JSONObject.parse(mapStr));
		}
		else {
			// A missing or non-JSON mapping parameter returns the shared default map itself, not a
			// copy.
			mapping = defMapping;
		}
		
		return mapping;
	}
	
	private Set<String> getExistedDictKey(BatchContext batchContext) {
		
		Set<String> existedDictKey;
		String key = "existedDictKey";
		Object keys = batchContext.getExtData(key);
		// The set is created on first use and stored back, so later rows of the same BatchContext
		// see the codes already taken. A non-Set value under the key is replaced by a fresh set.
		if (keys == null) {
			existedDictKey = new HashSet<>();
			batchContext.addExtData(key, existedDictKey);
		}
		else if (keys instanceof Set) {
			existedDictKey = (Set) keys;
		}
		else {
			existedDictKey = new HashSet<>();
			batchContext.addExtData(key, existedDictKey);
		}
		
		return existedDictKey;
	}
	
	private BizDictDetailBean toBizDict(BatchContext batchContext, Map<String, Object> data, Map<String, Object> mapping) {
		
		Set<String> existedDictKey = getExistedDictKey(batchContext);
		
		JobConfigBean jobConfig = batchContext.getJobContext().getJobConfig();
		
		data = MappingUtil.mapping(data, mapping, true);
		
		String code = MapUtil.getStr(data, "code");
		
		// code唯一性校验
		if (!existedDictKey.contains(code)) {
			
			// ent_id falls back to 0 when the mapped row has none.
			BizDictDetailBean dict = new BizDictDetailBean(new Date(),
			                                               MapUtil.getLong(data, "ent_id", 0L),
			                                               jobConfig.getReadSqlstr(),
			                                               MapUtil.getStr(data, "code"),
			                                               MapUtil.getStr(data, "name"),
			                                               null);
			
			existedDictKey.add(code);
			
			return dict;
			
		}
		else {
			
			FutureJobLog.info("{0}重复", code);
		}
		
		return null;
		
	}
}
