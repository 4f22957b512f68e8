/*
 * Parses a JSON object string with fastjson into a HashMap of top-level keys to values.
 */
package com.calnotor.job.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

public class JsonUtil {
    public static Map<String, Object> jsonToMap(String jsonStr){
        return JSON.parseObject(jsonStr,new TypeReference<HashMap<String, Object>>(){});
    }
}
