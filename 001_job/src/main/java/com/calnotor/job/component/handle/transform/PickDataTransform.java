/*
 * Remaps each row's fields by a JSON mapping from the process configuration before passing the row
 * on; a blank mapping forwards the row untouched. The CONFIG enum declares the mode and mapping
 * keys with their descriptions and defaults. getConfig returns them, and transform reads each
 * through CONFIG's getConfig with the job context.
 */
package com.calnotor.job.component.handle.transform;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConfigParam;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;
import com.calnotor.job.utils.MappingUtil;

import java.util.Map;

public class PickDataTransform implements Transform {

	@Override
	public String name() {
		return "pick";
	}

	@Override
	public boolean isSingle() {
		return true;
	}

	@Override
	public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform next) {
		String mapping = CONFIG.mapping.getConfig(batchContext.getJobContext());
		if (!StrUtil.isBlank(mapping)) {
			// all: 按mapping构建新的map，没有的补齐，多的删除；其它模式在原数据上增加字段
			boolean all = "all".equalsIgnoreCase(CONFIG.mode.getConfig(batchContext.getJobContext()));
			// The third argument is the inverse of all. The default mode all passes false, and any
			// other mode value, even a misspelled one, passes true.
			data = MappingUtil.mapping(data, JSONUtil.parseObj(mapping), !all);
		}
		next.onNext(this, batchContext, data);
	}

	@Override
	public JobConfigParam[] getConfig() {
		return CONFIG.values();
	}

	public enum CONFIG implements JobConfigParam {

		/**
		 * mode defaults to all, so a job that sets only mapping gets the rebuild behaviour.
		 */
		mode("mode", "匹配模式 all-没有的补齐，多的删除", "all"),

		/**
		 * The empty default leaves the transform inert until a mapping is configured.
		 */
		mapping("mapping", "配置字段对应关系,构建新的map", ""),;

		String key;
		String desc;
		String defaultVals;

		CONFIG(String key, String desc, String defaultVals) {
			this.key = key;
			this.desc = desc;
			this.defaultVals = defaultVals;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		/**
		 * Both parameters report the prefix pick.
		 */
		public String getPreParaStr() {
			return "pick";
		}

		@Override
		public String getDefaultVal() {
			return defaultVals;
		}

		@Override
		public PropertiesJob.CONFIG_NAMESPACE namespace() {
			return PropertiesJob.CONFIG_NAMESPACE.PROCESS;
		}
	}

}
