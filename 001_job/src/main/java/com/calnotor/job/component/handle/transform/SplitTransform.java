/*
 * Splits configured source fields of each row into several target fields using one shared
 * separator, then forwards the row. The JSON configuration comes from the batch's extra data under
 * splitConfigJson when present, otherwise from the split parameter. Its sep key sets the
 * separator, and every other key names a source field with a comma list of targets. Without any
 * configuration, the row is forwarded untouched after an info message.
 */
package com.calnotor.job.component.handle.transform;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.config.JobConfigParam;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.spi.PipelineTransform;
import com.calnotor.job.spi.Transform;

import java.util.Map;

public class SplitTransform implements Transform {

	@Override
	public String name() {
		return "split";
	}

	@Override
	public boolean isSingle() {
		return true;
	}

	private JSONObject getConfig(BatchContext batchContext) {

		String key = "splitConfigJson";

		Object config = batchContext.getExtData(key);

		if (null == config) {

			String param = CONFIG.split.getConfig(batchContext.getJobContext());
			if (!StrUtil.isBlank(param)) {
				// The parsed JSON is returned but not stored in the extra data, so the parameter
				// is parsed again for every row.
				config = JSONObject.parseObject(param);
				return (JSONObject) config;
			}

			else {
				return null;
			}
		} else {

			return (JSONObject) config;
		}

	}

	@Override
	public void transform(BatchContext batchContext, Map<String, Object> data, PipelineTransform next) {

		JSONObject config = getConfig(batchContext);
		if (null == config) {

			batchContext.getJobContext().info("[split]插件未配置参数,不执行，如果不需要此插件，请去掉此插件配置");
			next.onNext(this, batchContext, data);
			return;
		}

		// The separator defaults to -- when the configuration has no sep entry.
		String sep = MapUtil.getStr(config, sepKey, defSep);

		for (String key : config.keySet()) {

			// sep holds the separator, not a field to split, so it is passed over.
			if (sepKey.equalsIgnoreCase(key)) {
				continue;
			}

			// key:拆分的字段
			// value: 拆分为哪些值，逗号分割
			split(key, config.getString(key), sep, data, true);
		}

		next.onNext(this, batchContext, data);

	}

	/**
	 * from is read before removal. With ibDel true the source field is dropped, but if a target
	 * reuses its name, the target's new value is what remains.
	 */
	protected void split(String from, String to, String sep, Map<String, Object> data, boolean ibDel) {

		String val = MapUtil.getStr(data, from);

		if (ibDel) {
			data.remove(from);
		}

		String[] toArray = to.split(",");

		// A blank or missing source value sets every target to null instead of splitting.
		if (StrUtil.isBlank(val)) {
			for (String col : toArray) {
				data.put(StrUtil.trim(col), null);
			}
			return;
		}

		// Parts go to the target fields in order; a field with no part left gets null.
		String[] vals = val.split(sep);
		// sep is a regular expression for String.split, so characters such as | or . need
		// escaping. For example, config {"full":"a, b"} with full = x--y--z gives a = x and b = y,
		// and z is dropped.
		for (int i = 0; i < toArray.length; i++) {
			data.put(StrUtil.trim(toArray[i]), i < vals.length ? vals[i] : null);
		}
	}

	/**
	 * Separator used when the configuration has no entry under sepKey.
	 */
	static String defSep = "--";
	static String sepKey = "sep";

	public enum CONFIG implements JobConfigParam {

		split("split", //
				"json格式，json中每个字段表示要拆分的字段，值表示拆分到哪些字段，用逗号分隔, 固定参数[sep]表示分隔符,默认为 -- 只能使用统一的分隔符 ",

				""),;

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

		public String getPreParaStr() {
			return "";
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

	@Override
	public JobConfigParam[] getConfig() {
		return CONFIG.values();
	}
}
