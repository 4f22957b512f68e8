/*
 * Splits one job into shard contexts. The shard settings are read from the context, either as one
 * JSON value in the slice namespace or as separate keys falling back to an implementation's
 * defaults. The abstract slice(SliceInfo) expands them into a list of shards. Each shard gets a
 * cloned job config whose input data holds that shard's values, plus a link to the parent context.
 * The four slice keys are also published as this component's config so readme can list them.
 */
package com.calnotor.job.spi;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConfigParam;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.SliceInfo;

import java.util.ArrayList;
import java.util.List;

public interface JobSlice extends Metadata {
	/**
	 * The key strings here match the underscore-case property names that slice(JobContext) writes
	 * into each shard's input data.
	 */
	public static enum SLICE_CONFIG implements JobConfigParam {
		// 规则 mod
		SLICE_MODE("s_mode", "分片模式", ""),
		// 规则 start
		START("s_start", "开始值", ""),
		// 规则 end
		END("s_end", "结束值", ""),
		// 分片总数
		SLICE_TOT("s_tot", "分片数", ""),

		;
		String key;
		String desc;
		String defaultVals;

		private SLICE_CONFIG(String key, String desc, String defaultVals) {
			this.key = key;
			this.desc = desc;
			this.defaultVals = defaultVals;
		}

		@Override
		public String getKey() {
			return this.key;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		public String getPreParaStr() {
			return "";
		}

		@Override
		public String getDefaultVal() {
			return defaultVals;
		}
		@Override
		public PropertiesJob.CONFIG_NAMESPACE namespace(){
			return PropertiesJob.CONFIG_NAMESPACE.SLICE;
		}
	}

	default SliceInfo getSliceInfoFromCtx(JobContext ctx) {
		SliceInfo def = getDefaultSliceInfo();
		// A JSON value under the slice namespace key replaces every per-key setting and every
		// default at once.
		String sliceConfig = ctx.getJobConfig().getConfigByKey(PropertiesJob.CONFIG_NAMESPACE.SLICE.getKey());
		if (!StrUtil.isEmpty(sliceConfig)) {
			def = JSONUtil.toBean(sliceConfig, SliceInfo.class);
			return def;
		}else if (def == null) {
			return new SliceInfo(SLICE_CONFIG.SLICE_MODE.getConfig(ctx), SLICE_CONFIG.START.getConfig(ctx),
					 SLICE_CONFIG.END.getConfig(ctx), SLICE_CONFIG.SLICE_TOT.getConfig(ctx));
		}
		// Otherwise each key falls back to the matching default field, so an implementation can
		// fix, say, the total and let config override only the start.
		return new SliceInfo(SLICE_CONFIG.SLICE_MODE.getConfig(ctx, def.getsMode()),
				SLICE_CONFIG.START.getConfig(ctx, def.getsStart()),
				SLICE_CONFIG.END.getConfig(ctx, def.getsEnd()),
				SLICE_CONFIG.SLICE_TOT.getConfig(ctx, String.valueOf(def.getsTot())));
	}

	/**
	 * Returning null here makes the per-key path in getSliceInfoFromCtx run without fallbacks.
	 */
	default SliceInfo getDefaultSliceInfo() {
		return null;
	};

	default List<JobContext> slice(JobContext ctx) {
		// 分片信息：分片开始、结束、规则（mod）
		SliceInfo sliceInfo = getSliceInfoFromCtx(ctx);
		List<SliceInfo> sliceList = slice(sliceInfo);
		// 将分片参数放回到上下文对象
		// 包装成分片上下文对象数组

		List<JobContext> rtn = new ArrayList<>();
		for (SliceInfo slice : sliceList) {
			// The config is cloned so one shard's input data does not leak into the parent or into
			// another shard.
			JobConfigBean jobConfigBean = ObjectUtil.clone(ctx.getJobConfig());
			// Hutool converts property names to underscore case and drops null values, so a field
			// such as sStart lands under the s_start key.
			jobConfigBean.getInputData().putAll(BeanUtil.beanToMap(slice, true, true));
			JobContext jobContext = new JobContext(jobConfigBean);
			// Keeps a link from each shard back to the context it was split from.
			jobContext.setSuperContext(ctx);
			rtn.add(jobContext);
		}
		return rtn;
	}

	List<SliceInfo> slice(SliceInfo sliceInfo);

	/**
	 * Overrides the null default in Metadata so readme describes the four slice keys.
	 */
	default JobConfigParam[] getConfig() {
		return SLICE_CONFIG.values();
	}
}
