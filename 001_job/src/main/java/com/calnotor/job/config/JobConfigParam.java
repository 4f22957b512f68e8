/*
 * Parameter definitions that read their value from the job's config bean in the namespace the
 * definition names. A blank value falls back to the default, and the integer variant parses that
 * text.
 */
package com.calnotor.job.config;

import cn.hutool.core.util.StrUtil;

import com.calnotor.common.config.SysParameterDefinition;
import com.calnotor.job.PropertiesJob;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;

public interface JobConfigParam extends SysParameterDefinition {

    //配置存储库
    public PropertiesJob.CONFIG_NAMESPACE namespace();

    /**
     * 获取job对应参数
     * Description:
     * @param: [ctx]
     * @return: java.lang.String
     */
    default String getConfig(JobContext ctx) {
        // Falls back to the definition's own default value.
        return getConfig(ctx, getDefaultVal());
    }

    /**
     * 获取job对应配置
     * Description:
     *
     * @param: [ctx, defaultVal]
     * @return: java.lang.String
     */
    default String getConfig(JobContext ctx, String defaultVal) {
        JobConfigBean config = ctx.getJobConfig();
        // 来源于配置内容
        PropertiesJob.CONFIG_NAMESPACE namespace = namespace();
        // The lookup key is getPropKey(), searched only in the namespace returned by namespace().
        String val = config.getConfigByNamespace(namespace, getPropKey());
        if (StrUtil.isBlank(val)) {
            return defaultVal;
        }
        return val;
    }

    /**
     * 获取参数的整数类型
     * Description:
     * @param: [ctx]
     * @return: java.lang.Integer
     */
    default Integer getConfigByInt(JobContext ctx) {
        String val = getConfig(ctx);
        if (StrUtil.isBlank(val)) {
            return null;
        }
        // Blank config and blank default give null; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(val);
    }
}
