/*
 * Turns each batch of source rows into dictionary rows and then hands them to the inherited
 * group-delete-then-insert write. `transform` builds a column mapping, turns each source row into
 * a `BizDictDetailBean` and keeps only the first row for each code. It then turns the beans back
 * into row maps and swaps them into the batch's data container. The two other converters build
 * beans from rows without applying a mapping.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.core.map.MapUtil;
import cn.hutool.db.Entity;
import cn.hutool.json.JSONUtil;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.MappingUtil;
import com.calnotor.job.utils.ocmmdm.BizDictDetailBean;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BizDictSave extends DelByGroupAndInsOutPut {
    @Override
    public void handle(BatchContext context) {
        // Must run before the parent write, because it replaces the batch data that the delete and
        // the insert read.
        transform(context);
        super.handle(context);
    }

    /**
     * Default mapping used when the writer parameter "mapping" is absent or not JSON.
     */
    Map<String, Object> defMapping = new HashMap<String, Object>() {{
        put("code", "#code");
        put("name", "#name");
    }};

    public void transform(BatchContext context) {
        JobContext jobCtx = context.getJobContext();
        JobConfigBean jobConfig = jobCtx.getJobConfig();
        List<BizDictDetailBean> dictList = null;
        Map<String, Object> mapping = null;
        // User entries override default keys of the same name. For example, {"code":"#dept_no"}
        // replaces the code entry, while name keeps "#name".
        String mapStr = jobConfig.getWriteParaByKey("mapping");
        if (JSONUtil.isJson(mapStr)) {
            mapping = new HashMap<>();
            mapping.putAll(defMapping);
            mapping.putAll((JSONObject) JSONObject.parse(mapStr));
        } else {
            mapping = defMapping;
        }
        // Every bean from one call shares the same timestamp, and ent_id falls back to 0 when the
        // row has none.
        dictList = convertToDict(jobConfig, mapping, context.getDataContainer());

        List<Map<String, Object>> outData = new ArrayList<>();
        for (Object data : dictList) {
            // Each bean becomes a row map with camelCase field names turned into underscore form
            // and null fields kept.
            Entity entity = Entity.create().parseBean(data, true, false);
            outData.add(entity);
        }
        // From here on, the parent output writes the dictionary rows instead of the raw source
        // rows.
        context.setDataContainer(outData);
    }

    public List<BizDictDetailBean> convertToDict(JobConfigBean jobConfig, Map<String, Object> mapping, List<Map<String, Object>> dataList) {
        List<BizDictDetailBean> dictList = new ArrayList<>();
        Date now = new Date();
        //去重
        Set<String> keys = new HashSet<>();
        for (Map<String, Object> data : dataList) {
            // The mapping is applied before the code is read, so "code" refers to the mapped key,
            // not the source column.
            data = MappingUtil.mapping(data, mapping, true);
            String code = MapUtil.getStr(data, "code");
            // The first row with a given code wins and later rows are logged and dropped. For
            // codes [A, B, A], two beans are made. A null code counts as one key too.
            if (!keys.contains(code)) {
                BizDictDetailBean dict = new BizDictDetailBean(now, MapUtil.getLong(data, "ent_id", 0L), jobConfig.getReadSqlstr(),
                        MapUtil.getStr(data, "code"), MapUtil.getStr(data, "name"), null);
                dictList.add(dict);
            } else {
                FutureJobLog.info("{0}重复", code);
            }
            keys.add(code);
        }
        return dictList;
    }

    /**
     * Applies no mapping and no de-duplication, and the fifth value is always null.
     */
    public List<BizDictDetailBean> convertMdmToDict(JobConfigBean jobConfig, List<Map<String, Object>> dataList) {
        List<BizDictDetailBean> dictList = new ArrayList<>();
        Date now = new Date();
        for (Map<String, Object> data : dataList) {
            BizDictDetailBean dict = new BizDictDetailBean(now, MapUtil.getLong(data, "ent_id", 0L), jobConfig.getReadSqlstr(),
                    MapUtil.getStr(data, "code"), MapUtil.getStr(data, "name"), null);
            dictList.add(dict);
        }
        return dictList;
    }

    /**
     * 显示枚举类型转换
     */
    public List<BizDictDetailBean> convertToDict(JobConfigBean jobConfig, List<Map<String, Object>> dataList) {
        // Unlike the mapped overload, this one reads the raw keys, carries "ddvalue" into the bean
        // and drops duplicate codes without logging them.
        List<BizDictDetailBean> dictList = new ArrayList<>();
        //去重
        Set<String> keys = new HashSet<>();
        Date now = new Date();
        for (Map<String, Object> data : dataList) {
            String code = MapUtil.getStr(data, "code");
            if (!keys.contains(code)) {
                BizDictDetailBean dict = new BizDictDetailBean(now, MapUtil.getLong(data, "ent_id", 0L), jobConfig.getReadSqlstr(),
                        MapUtil.getStr(data, "code"), MapUtil.getStr(data, "name"), MapUtil.getStr(data, "ddvalue"));
                dictList.add(dict);
            }
            keys.add(code);
        }
        return dictList;
    }
}
