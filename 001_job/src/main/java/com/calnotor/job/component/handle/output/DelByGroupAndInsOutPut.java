/*
 * Writes a batch by first deleting every row in the target table whose group column matches a
 * group value in the batch, and then inserting the batch. `handle` forces "delAndIns" mode so the
 * inherited processData always calls the overridden `deleteData`. The group column name comes from
 * the writer parameter "group_key", declared in the nested config enum.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.db.AbstractDb;

import com.calnotor.common.config.SysParameterDefinition;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 按分组删除，即将group所在的数据清空再导入
 **/
public class DelByGroupAndInsOutPut extends DbTableDataCopyOutPut {

    @Override
    public void handle(BatchContext context) {
        // Overrides whatever mode was configured, so the delete always runs before the insert.
        context.getJobContext().getJobConfig().setWriteMode("delAndIns");
        super.handle(context);
    }

    /**
     * 根据获取到的删除组重写此方法进行删除
     */
    @Override
    protected void deleteData(AbstractDb db, JobConfigBean jobConfig, List<Map<String, Object>> items, BatchContext context) {
        String writer_table = jobConfig.getWriteTable();
        // The same column name is used both to collect the batch's group values and as the delete
        // condition.
        String delGroupKey = jobConfig.getWriteParaByKey(config.delGroupKey.getKey());
        Set<Object> delKeys = getDelKey(items, delGroupKey);
        // A batch whose rows all lack a group value fails here instead of inserting without a
        // delete.
        if (delKeys.size() == 0) {
            SysExceptionEnum.NOT_SUPPORT.throwThisException("按分组删除数据", delGroupKey + ":没有找到要删除的分组数据");
        }
        try {
            // Deleting whole groups means rows that are no longer in the source for a group are
            // removed too, not just rows with matching keys.
            db.del(writer_table, delGroupKey, delKeys);
        } catch (SQLException e) {
            SysExceptionEnum.SQL_ERROR.throwError(e, "删除数据时出现错误");
        }
    }

    public static enum config implements SysParameterDefinition {

        /**
         * The key "group_key" has an empty default, so the group column has to be configured
         * explicitly.
         */
        delGroupKey("group_key", "要删除的group,指定传入数据中groupKey的字段", "");

        String key;
        String desc;
        String defaultVals;

        config(String key, String desc, String defaultVals) {
            this.key = key;
            this.desc = desc;
            this.defaultVals = defaultVals;
        }


        /**
         * Gets key.
         *
         * @return the key
         */
        @Override
        public String getKey() {
            return key;
        }

        /**
         * Gets desc.
         *
         * @return the desc
         */
        @Override
        public String getDesc() {
            return desc;
        }

        /**
         * 获取key前缀，如SOURCE的前缀就为reader
         */
        public String getPreParaStr() {
            // Every constant reports the writer prefix, so these parameters belong to the writer
            // side of the job config.
            return "writer";
        }

        @Override
        public String getDefaultVal() {
            return defaultVals;
        }
    }
}
