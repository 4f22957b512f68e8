/*
 * Turns input rows into multilevel master-data records before the inherited
 * delete-by-group-and-insert write. transform uses readSqlstr as the master-data type, builds
 * level beans for the current enterprise, converts each bean into an Entity map and replaces the
 * data container. transform must run before super.handle, because the parent writes whatever the
 * container holds.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.db.Entity;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.utils.ocmmdm.BuilderMdmMultilevelTableUtils;
import com.calnotor.job.utils.ocmmdm.MdmUtils;
import com.calnotor.job.utils.ocmmdm.MultilevelTableBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主数据多层级入口
 *
 */
public class MdmLevelSave extends DelByGroupAndInsOutPut {

    @Override
    public void handle(BatchContext context) {
        this.transform(context);

        super.handle(context);
    }

    /**
     * 转换数据，将输入数据构建为多层级表对象后再转为实体。
     */
    public void transform(BatchContext context) {
        JobContext jobCtx = context.getJobContext();
        JobConfigBean jobConfig = jobCtx.getJobConfig();
        String mdmType = jobConfig.getReadSqlstr();
        // needJointCorp is derived from the same type string and decides how the builder links
        // records to the corporation.
        List<MultilevelTableBean> mdmData = BuilderMdmMultilevelTableUtils.builderLevel(jobConfig.getCurEntId(), mdmType, MdmUtils.needJointCorp(mdmType), context.getDataContainer());
        List<Map<String, Object>> outData = new ArrayList<>();
        for (Object data : mdmData) {
            // With hutool's parseBean, true turns field names into underscore column names, and
            // false keeps fields whose value is null.
            Entity entity = Entity.create().parseBean(data, true, false);
            outData.add(entity);
        }
        context.setDataContainer(outData);
    }
}
