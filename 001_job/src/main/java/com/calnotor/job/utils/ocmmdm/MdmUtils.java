package com.calnotor.job.utils.ocmmdm;

import com.calnotor.job.PropertiesJob;

public class MdmUtils {

    public static boolean needJointCorp(String dictKey) {
        // The check is a substring test on the configured string, and it lowercases the key. A
        // null builderType throws here.
        return needJointCorpDictKeys().contains(dictKey.toLowerCase());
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
