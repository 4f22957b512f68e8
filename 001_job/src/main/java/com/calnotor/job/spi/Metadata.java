/*
 * Gives a component a name, an optional description, its list of config parameters and a readme
 * built from them. The readme renders one line per parameter with its key, description, default
 * and the value currently set in the given context.
 */
package com.calnotor.job.spi;

import com.calnotor.job.config.JobConfigParam;
import com.calnotor.job.model.JobContext;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * 元数据接口
 */
public interface Metadata {
	/**
	 * Returned by readme when a component declares no parameters, so callers always get a list.
	 */
	static final List<String> noReadme = Arrays.asList("没有说明");

	/***
	 * 名称
	 * 
	 * @return
	 */
	String name();

	/***
	 * 描述
	 * 
	 * @return
	 */
	default String desc() {
		return null;
	}

	/**
	 * 支持的营销参数
	 * 
	 * @return
	 */
	default JobConfigParam[] getConfig() {
		return null;
	}

	/**
	 * 说明
	 * 
	 * @param ctx
	 * @return
	 */
	default List<String> readme(JobContext ctx) {
		JobConfigParam[] param = getConfig();
		if (param == null)
			return this.noReadme;
		// Delegates only when parameters exist, since the formatting loop cannot run over null.
		return readme(ctx, param);
	}

	default boolean isSingle() {
		return true;
	}

	public default List<String> readme(JobContext ctx, JobConfigParam[] params) {
		String temp = "参数名[{0}] 说明[{1}] 默认值[{2}] 当前设置[{3}] ";
		List<String> rtn = new ArrayList<>();
		for (JobConfigParam p : params) {
			// The fourth placeholder shows the value resolved for this context, which may differ
			// from the default in the third.
			String msg = MessageFormat.format(temp, p.getPropKey(), p.getDesc(), p.getDefaultVal(), p.getConfig(ctx));
			rtn.add(msg);
		}
		return rtn;

	}
}
