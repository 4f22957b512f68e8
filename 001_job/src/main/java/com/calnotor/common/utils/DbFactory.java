/*
 * Creates one pooled Hutool DataSource per name the first time it is asked for, from Spring
 * properties read through ConfigUtils. It keeps each source in a concurrent map, so later calls
 * for the same name reuse it. getDb wraps that shared source in a Db.
 */
package com.calnotor.common.utils;

import cn.hutool.core.util.StrUtil;
import cn.hutool.db.Db;
import cn.hutool.db.ds.pooled.PooledDSFactory;
import cn.hutool.setting.Setting;

import com.calnotor.common.config.ConfigUtils;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

/**
 * 按名称取数据源，配置为 calnotor.db.{name}.url/user/pass/driver
 */
public class DbFactory {

    private static final Map<String, DataSource> dsMap = new ConcurrentHashMap<>();

    public static Db getDb(String name) {
        return Db.use(getDs(name));
    }

    public static DataSource getDs(String name) {
        // computeIfAbsent builds each name's source at most once; if createDs throws, nothing is
        // stored and the next call tries again.
        return dsMap.computeIfAbsent(name, DbFactory::createDs);
    }

    private static DataSource createDs(String name) {
        String pre = "calnotor.db." + name + ".";
        String url = ConfigUtils.getEnvPra(0L, pre + "url", null);
        // A blank or missing url stops creation with a PARAM_ERROR ServiceException before any
        // pool is built.
        if (StrUtil.isBlank(url)) {
            SysExceptionEnum.PARAM_ERROR.throwThisException("数据源", pre + "url", "未配置");
        }
        Setting setting = new Setting();
        for (String key : new String[]{"url", "user", "pass", "driver"}) {
            String val = ConfigUtils.getEnvPra(0L, pre + key, null);
            if (val != null) {
                // Each value goes into a group named after the data source, which
                // getDataSource(name) then reads back; unset keys are simply left out.
                setting.putByGroup(key, name, val);
            }
        }
        return new PooledDSFactory(setting).getDataSource(name);
    }
}
