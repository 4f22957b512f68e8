/*
 * Keeps a name-to-Transform registry, filled from Java ServiceLoader implementations when the
 * singleton is first created. Lookups fall back to Spring beans of the same name.
 */
package com.calnotor.job.utils;

import cn.hutool.core.util.ServiceLoaderUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.extra.spring.SpringUtil;
import cn.hutool.log.StaticLog;

import com.calnotor.job.spi.Transform;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @description 转换器注册
 */
public class TransformRegistry implements Serializable {

    public volatile Map<String,Transform> transformMap;

    /**
     * Holder idiom: INSTANCE is built, and the ServiceLoader scan run, on the first getInstance
     * call.
     */
    private static class SingletonHolder {
        private static final TransformRegistry INSTANCE = new TransformRegistry();
    }

    public static TransformRegistry getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public TransformRegistry(){
        loadClass();
    }
    public void putTransform(String name, Transform func) {
        // Creates the map by double-checked locking, and the volatile field lets other threads see
        // it once set. A repeated name replaces the earlier transform.
        if (null == transformMap) {
            synchronized (this) {
                if (null == transformMap) {
                    transformMap = new ConcurrentHashMap<>();
                }
            }
        }
        transformMap.put(name, func);
    }

    public void loadClass() {
        ServiceLoaderUtil.load(Transform.class)
                .forEach(transform -> {
                    try {
                        String name =  transform.name();
                        putTransform(name, transform);
                    } catch (Exception e) {
                        // A transform that fails while being named or stored is skipped with a
                        // warning, and loading carries on.
                        StaticLog.warn("加载转换器发生错误:{}", e.getMessage());
                    }
                });
    }
    public Transform getByName(String name){
        Transform rtn = null;

        String trueName = StrUtil.trim(name);
        // The map stays null when no service was loaded, so only the Spring lookup is tried.
        if (transformMap != null) {
            rtn = transformMap.get(trueName);
        }
        if (rtn == null) {
            rtn = SpringUtil.getBean(trueName, Transform.class);
        }
        return rtn;
    }


}
