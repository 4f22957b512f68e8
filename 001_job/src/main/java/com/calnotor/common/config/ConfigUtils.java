/*
 * Reads a configuration value from the Spring environment, returning defVal when no application
 * context is available or the key is unset.
 */
package com.calnotor.common.config;

import cn.hutool.extra.spring.SpringUtil;

/**
 * 运行环境配置读取
 */
public class ConfigUtils {

    /**
     * 取Spring运行环境中的配置值，没有时返回defVal
     */
    public static String getEnvPra(long entId, String key, String defVal) {
        if (SpringUtil.getApplicationContext() == null) {
            return defVal;
        }
        return SpringUtil.getApplicationContext().getEnvironment().getProperty(key, defVal);
    }
}
