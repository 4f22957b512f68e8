package com.calnotor.job.utils.ocmmdm;

import cn.hutool.core.util.StrUtil;

import com.calnotor.job.PropertiesJob;

public class MdmUtils {

    public static boolean needJointCorp(String dictKey) {
        // The key, lowercased, must be one of the configured comma-separated keys. A null
        // builderType throws here.
        return StrUtil.splitTrim(needJointCorpDictKeys(), ',').contains(dictKey.toLowerCase());
    }

    /**
     * 需要拼接商业公司的表
     */
    public static String needJointCorpDictKeys() {
        return PropertiesJob.SYS_CONFIG.ocm_mdm_need_joint_corp.getVal(0L);
    }

    /**
     * This separator joins jygs onto codes. It is different from the "." used in map keys.
     */
    public static String corp_separator = "-";

}
