/*
 * Builds a target row from a mapping config and fills "#name" placeholders in a string from a map
 * of values. Both methods are static and keep no state, so they can be called from any job step.
 */
package com.calnotor.job.config;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ConfigTools {


    //当目标字段数需要与源字段映射时使用
    public static Map<String, Object> rowMapping(Map<String, Object> mapConfig, Map<String, Object> data, boolean removeNull) {
        Map<String, Object> rtn = new HashMap<>();
        for (Map.Entry<String, Object> entry : mapConfig.entrySet()) {
            Object mapKey = entry.getValue();
            // A null or empty-string mapping value is skipped, so that target key is absent from
            // the result rather than present with null.
            if (StrUtil.isEmptyIfStr(mapKey)) {
                continue;
            }
            // A value starting with "#" names a source field; for example {"user_id":"#id"} with
            // data {"id":5} gives {"user_id":5}. Any other value is copied as a constant.
            if (StrUtil.startWith(mapKey.toString(), "#")) {
                mapKey = StrUtil.stripIgnoreCase(StrUtil.trim(mapKey.toString()), "#");
                Object val = data.get(mapKey);
                // With removeNull, a null or empty-text source value leaves the key out; otherwise
                // the key is put even when the value is null.
                if (removeNull) {
                    if (val != null && !StrUtil.isEmpty(val.toString())) {
                        rtn.put(entry.getKey(), val);
                    }
                } else {
                    rtn.put(entry.getKey(), val);
                }
            } else {
                rtn.put(entry.getKey(), mapKey);
            }
        }
        return rtn;
    }

    //替换sql中的参数变量
    //eg:传入参数map{"id":"string"},sql="select * from user where id =#id"
    //返回的sql="select * from user where id =string"
    public static String replace(Map<String, Object> val, String str) {

        // Longer keys go first, so "#id" is not replaced inside "#idx"; values are taken literally.
        for (String key : CollUtil.sort(val.keySet(), Comparator.comparing(String::length).reversed())) {

            String replaceKey = "#" + key;
            // Null or empty text is returned unchanged; a key whose value is null is skipped, so
            // its "#key" placeholder stays in the text.
            if (str != null && !str.isEmpty() && val.get(key) != null) {
                str = str.replace(replaceKey, MapUtil.getStr(val, key));
            }
        }
        return str;
    }
}
