/*
 * Builds Hutool insert entities from row maps. Each row is stamped with the batch's transaction
 * id, reshaped by ConfigTools.rowMapping with the given entity mapping, and copied field by field
 * into an Entity for the writer database. The two createEntity overloads differ only in the table,
 * which is either the job's write table or one passed in.
 */
package com.calnotor.job.utils;

import cn.hutool.db.Entity;

import com.calnotor.job.config.ConfigTools;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobTrans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @description select into的数据到数据库
 */
public class SelectIntoUtil {

    /**
     * 解析存放的数据，创建 insert 的实体列表
     *
     * @param items    实体中的字段
     * @param jobConfig
     * @param context
     * @param  removeNull true 进行值映射 时删除字段
     *
     * @return
     */
    public static List<Entity> createEntity(List<Map<String, Object>> items, JobConfigBean jobConfig, BatchContext context, Map<String,Object> entityMap, boolean removeNull) {
        // Returns one entity per item, in item order, so an empty list yields an empty list.
        List<Entity>  entityList = new ArrayList<>();
        JobTrans trans = context.getTransInfo();
        for (Map<String, Object> temp : items) {
            //生成config 指定的 entity字段
                Entity entity = getNewEntity(jobConfig);
                // Writes transId into the caller's own row map, so the input rows keep that key
                // after the call and rowMapping on the next line sees it.
                temp.put("transId",trans.getTransId());
                Map<String,Object> retMap = ConfigTools.rowMapping(entityMap,temp,removeNull);
                for (Map.Entry<String,Object> entry : retMap.entrySet()) {
                    entity.set(entry.getKey(),entry.getValue());
                }
                entityList.add(entity);
        }
        return entityList;
    }


    public static List<Entity>  createEntity(List<Map<String, Object>> items, JobConfigBean jobConfig, BatchContext context, Map<String,Object> entityMap,String tableName, boolean removeNull){
        List<Entity>  entityList = new ArrayList<>();
        JobTrans trans = context.getTransInfo();
        for (Map<String, Object> temp : items) {
            // Same stamping as above, done before the entity is created; the order makes no
            // difference to the result.
            temp.put("transId",trans.getTransId());
            //生成config 指定的 entity字段
            Entity entity = getNewEntity(jobConfig,tableName);
            Map<String,Object> retMap = ConfigTools.rowMapping(entityMap,temp,removeNull);
            for (Map.Entry<String,Object> entry : retMap.entrySet()) {
                entity.set(entry.getKey(),entry.getValue());
            }
            entityList.add(entity);
        }
        return entityList;
    }

    private static Entity getNewEntity(JobConfigBean jobConfig) {
        // 表名
        String table = getWriteTable(jobConfig);
        return Entity.create(jobConfig.getWriterDb())
                .setTableName(table);
    }

    private static Entity getNewEntity(JobConfigBean jobConfig,String tableName) {
            //指定的表
        return Entity.create(jobConfig.getWriterDb())
                .setTableName(tableName);
    }

    public static String getWriteTable(JobConfigBean jobConfig) {
        return jobConfig.getWriteTable();
    }



}
