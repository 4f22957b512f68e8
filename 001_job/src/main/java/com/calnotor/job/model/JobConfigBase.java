/*
 * Looks up job config values through three maps in order: input data, then ext config, then base
 * config. The first non-blank value wins, and when none is found the environment parameter for the
 * ent id is used with the given default. The typed getters convert the result and return null when
 * conversion fails.
 */
package com.calnotor.job.model;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;

import com.calnotor.common.config.ConfigUtils;
import com.calnotor.common.config.SysParameterDefinition;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class JobConfigBase {

    Map<String, Object> baseConfig;
    Map<String, Object> extConfig;
    Map<String, Object> inputData;
    List<Map<String, Object>> configList;

    /**
     * @description 配置基础类
     */
    public JobConfigBase(Map<String, Object> config) {
        if (config == null) {
            baseConfig = new HashMap<>();
        } else {
            // The given map is used as is, not copied, so later changes to it are seen by lookups.
            baseConfig = config;
        }
        this.extConfig = new HashMap<>();
        this.inputData = new HashMap<>();
        this.configList = new LinkedList<>();
        // The order of this list sets priority: input data over ext config over base config.
        this.configList.add(inputData);
        this.configList.add(extConfig);
        this.configList.add(baseConfig);
    }

    /**
     * 获取配置值，跟任务配置相关
     *
     * @param param
     * @return
     */
    public Object getConfVal(long entId, SysParameterDefinition param) {
        String key = param.getKey();
        String defVal = param.getDefaultVal();
        return getConfVal(entId,key,defVal);
    }
    public Object getConfVal(long entId,String key,String defVal){
        Object rtn = null;
        for (Map<String, Object> config : configList) {
            rtn = config.get(key);
            // Blank text is skipped but non-text values such as 0 count; for example, input
            // {"x":""} and ext {"x":"5"} give "5".
            if (rtn != null && !StrUtil.isBlankIfStr(rtn)) {
                return rtn;
            }
        }
        // Reaching here means every layer was null or blank, so the environment lookup with the
        // default is used.
        if (StrUtil.isBlankIfStr(rtn)) {
            rtn = ConfigUtils.getEnvPra(entId, key, defVal);
        }
        return rtn;
    }

    /**
     * @description 获取整型变量
     * @param key
	 * @param defVal
     * @return java.lang.Integer
     */
    public Integer getIntVal(long entId,String key,String defVal){
        Object rtn = getConfVal(entId, key, defVal);
        if (rtn == null) {
            return null;
        }
        // convertQuietly returns null instead of throwing, so "abc" gives null.
        return Convert.convertQuietly(Integer.class, rtn);
    }
    /**
     * @description 获取整型变量
     * @param param
     * @return java.lang.Integer
     */
    public Integer getIntVal(long entId,SysParameterDefinition param){
        Object rtn = getConfVal(entId, param);
        if (rtn == null) {
            return null;
        }
        return Convert.convertQuietly(Integer.class, rtn);
    }

    /**
     * @description 获取字符串变量
     * @param key
	 * @param defVal
     * @return java.lang.String
     */
    public String getStrVal(long entId,String key,String defVal){
        Object rtn = getConfVal(entId, key, defVal);
        if (rtn == null) {
            return null;
        }
        return Convert.convertQuietly(String.class, rtn);
    }
    /**
     * @description 获取字符串变量
     * @param param
     * @return java.lang.String
     */
    public String getStrVal(long entId,SysParameterDefinition param){
        Object rtn = getConfVal(entId, param);
        if (rtn == null) {
            return null;
        }
        return Convert.convertQuietly(String.class, rtn);
    }

}
