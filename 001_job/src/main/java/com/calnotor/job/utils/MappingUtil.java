package com.calnotor.job.utils;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * @description 字段映射处理类
 */
public class MappingUtil {

    /**
     * 根据指定的data 和mapping,进行处理结果
     * data 中的key，如果在mapping 中以 #sampleKey 对应
     *     处理mapping中所有的key，以mapping中的key：#sampleKey处理后的 key之的value
     * @param  data
     * @param  mapping
     * @param  onlyAdd true data中产生一个新的字段mapping的值，false 构建全新的字段
     *
     * @return
     */
    public static Map<String,Object> mapping(Map<String,Object> data,Map<String,Object> mapping,boolean onlyAdd){
        // With onlyAdd true, data itself is modified and returned. For example, mapping {a:"#b",
        // c:"x"} on data {b:1} gives a=1 and c="x".
        Map<String,Object> rtn;
        if(onlyAdd){
            rtn = data;
        }else{
            rtn = new HashMap<>();
        }
        for (String key : mapping.keySet()) {
            String mapKey = MapUtil.getStr(mapping,key);
            if(mapKey.startsWith("#")){
                // The text after the last '#' is used, so "#x#y" reads key "y".
                mapKey = StrUtil.subAfter(mapKey,"#",true);
                rtn.put(key, data.get(mapKey));
            }else {
                //常量
                rtn.put(key,mapKey);
            }
        }
        return rtn;
    }
}
