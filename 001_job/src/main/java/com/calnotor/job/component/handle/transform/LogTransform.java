/*
 * Logs each row at debug level as JSON, tagged with a configurable log type, then forwards it
 * unchanged to the next step when there is one. The log type also serves as the transform's name.
 */
package com.calnotor.job.component.handle.transform;

import cn.hutool.json.JSONUtil;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;
import com.calnotor.job.utils.FutureJobLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogTransform implements Transform {
	
	String logType = "LogTransform";
	
	public String getLogType() {
		return logType;
	}
	
	public void setLogType(String logType) {
		this.logType = logType;
	}
	
	public LogTransform(String logType) {
		this.logType = logType;
	}
	
	public LogTransform() {
		
	}
	
	@Override
	public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform next) {
		
		FutureJobLog.debug("[{}]-->[{}]", getLogType(), JSONUtil.toJsonStr(data));
		
		// A null next ends the chain here, so the row is only logged.
		if (next != null) {
			// 转给下一步
			next.onNext(this, batchContext, data);
		}
	}
	
	@Override
	public String name() {
		// name follows logType, so setLogType or the one-argument constructor changes the name the
		// transform reports.
		return logType;
	}
	
	@Override
	public List<String> readme(JobContext ctx) {
		
		List<String> rtn = new ArrayList<>();
		
		// readme reports a single line saying there are no parameters.
		rtn.add("没有参数");
		
		return rtn;
	}
	
	@Override
	public boolean isSingle() {
		return true;
	}
	
}
