/*
 * Describes a configuration parameter by key, optional prefix and default, and resolves its value
 * through ConfigUtils from the Spring environment, as text or as an integer.
 */
package com.calnotor.common.config;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;

/**
 * 参数定义
 */
public interface SysParameterDefinition {

    String getKey();

    String getDesc();

    String getDefaultVal();

    /**
     * key前缀，为空时不加前缀
     */
    String getPreParaStr();

    /**
     * 带前缀的key,如 calnotor.rpt.job.batch_num
     */
    default String getPropKey() {
        if (StrUtil.isEmpty(getPreParaStr())) {
            return getKey();
        }
        return getPreParaStr() + "." + getKey();
    }

    /**
     * 运行环境中的配置值，未配置时取默认值
     */
    default String getVal(long entId) {
        return ConfigUtils.getEnvPra(entId, getPropKey(), getDefaultVal());
    }

    default Integer getIntVal(long entId) {
        // Convert.toInt gives null instead of failing when the value can't be read as an integer,
        // so callers that unbox the result must allow for null.
        return Convert.toInt(getVal(entId));
    }
}
