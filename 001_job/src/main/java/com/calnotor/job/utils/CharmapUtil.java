/*
 * Reshapes raw row maps according to a JSON mapping configuration passed in as a string. Each
 * parseData overload parses that configuration with Hutool and runs every input row through
 * ConfigTools.rowMapping with the flag set to true. The results come back either as the mapped
 * maps or converted into instances of a requested class. The configuration is parsed once per call
 * and reused for every row of a list.
 */
package com.calnotor.job.utils;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSON;
import com.calnotor.job.config.ConfigTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description 字段映射处理类
 */
public class CharmapUtil {

    public static <T> List<T> parseData(String inputContrast, List<Map<String, Object>> inputMapList,Class<T> t) {

        List<T> result = new ArrayList<>();

        JSONObject inputContrastConfig = JSONUtil.parseObj(inputContrast);

        for (Map<String, Object> tempData : inputMapList) {

            Map<String, Object> rowItem = ConfigTools.rowMapping(inputContrastConfig, tempData, true);

            // The mapped map is first turned into a fastjson JSON value and then bound to class t,
            // so its keys are matched against t's properties.
            result.add(JSON.toJavaObject((JSON) JSON.toJSON(rowItem),t));
        }

        return result;
    }

    public static <T> T parseData(String inputContrast, Map<String,Object> inputMap,Class<T> t) {

        JSONObject inputContrastConfig = JSONUtil.parseObj(inputContrast);

        Map<String, Object> rowItem = ConfigTools.rowMapping(inputContrastConfig, inputMap, true);

        return JSON.toJavaObject((JSON) JSON.toJSON(rowItem),t);
    }

    public static List<Map<String, Object>> parseData(String inputContrast, List<Map<String, Object>> inputMapList) {

        List<Map<String, Object>> result = new ArrayList<>();

        JSONObject inputContrastConfig = JSONUtil.parseObj(inputContrast);

        for (Map<String, Object> tempData : inputMapList) {

            Map<String, Object> rowItem = ConfigTools.rowMapping(inputContrastConfig, tempData, true);

            result.add(rowItem);
        }

        return result;
    }

    public static Map<String, Object> parseData(String inputContrast, Map<String,Object> inputMap) {

        JSONObject inputContrastConfig = JSONUtil.parseObj(inputContrast);

        return ConfigTools.rowMapping(inputContrastConfig, inputMap, true);
    }
}
