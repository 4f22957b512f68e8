/*
 * Returns a new snowflake id from Hutool's shared generator.
 */
package com.calnotor.common.utils;

import cn.hutool.core.util.IdUtil;

/**
 * 唯一id生成
 */
public class UniqueUtils {

    public static long genPhKey() {
        return IdUtil.getSnowflakeNextId();
    }
}
