/*
 * One node of the hierarchy built by BuilderMdmMultilevelTableUtils: its company jygs, its code,
 * name and parent link, and the codes and names of its ancestors in numbered slots, with l0 the
 * nearest. getMapKey and getPid produce matching keys, so a node's parent is found by looking up
 * its pid among other nodes' map keys. setLevelData fills one slot per ancestor found on a walk,
 * and setAllLevelData copies a whole set from a parent that is already built.
 */
package com.calnotor.job.utils.ocmmdm;

import cn.hutool.core.annotation.PropIgnore;

public class MultilevelTableBean {
    String builder_type;

    Long ent_id;
    String jygs;
    /**
     * 组装后的编码
     */
    String code;
    String name;

    /**
     * 原始编码
     */
    String oriCode;

    /**
     * 完成级数
     */
    int level = 1;

    @PropIgnore
    String parent_id;

    @PropIgnore
    String is_parent;

    /**
     * setLevelData and setAllLevelData write slots l0 to l4 only.
     */
    String l0_code;
    String l0_name;
    String l1_code;
    String l1_name;
    String l2_code;
    String l2_name;
    String l3_code;
    String l3_name;
    String l4_code;
    String l4_name;
    String l5_code;
    String l5_name;

    public Long getEnt_id() {
        return ent_id;
    }

    public void setEnt_id(Long ent_id) {
        this.ent_id = ent_id;
    }

    public String getJygs() {
        return jygs;
    }

    public void setJygs(String jygs) {
        this.jygs = jygs;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getL0_code() {
        return l0_code;
    }

    public void setL0_code(String l0_code) {
        this.l0_code = l0_code;
    }

    public String getL0_name() {
        return l0_name;
    }

    public void setL0_name(String l0_name) {
        this.l0_name = l0_name;
    }

    public String getL1_code() {
        return l1_code;
    }

    public void setL1_code(String l1_code) {
        this.l1_code = l1_code;
    }

    public String getL1_name() {
        return l1_name;
    }

    public void setL1_name(String l1_name) {
        this.l1_name = l1_name;
    }

    public String getL2_code() {
        return l2_code;
    }

    public void setL2_code(String l2_code) {
        this.l2_code = l2_code;
    }

    public String getL2_name() {
        return l2_name;
    }

    public void setL2_name(String l2_name) {
        this.l2_name = l2_name;
    }

    public String getL3_code() {
        return l3_code;
    }

    public void setL3_code(String l3_code) {
        this.l3_code = l3_code;
    }

    public String getL3_name() {
        return l3_name;
    }

    public void setL3_name(String l3_name) {
        this.l3_name = l3_name;
    }

    public String getL4_code() {
        return l4_code;
    }

    public void setL4_code(String l4_code) {
        this.l4_code = l4_code;
    }

    public String getL4_name() {
        return l4_name;
    }

    public void setL4_name(String l4_name) {
        this.l4_name = l4_name;
    }

    public String getL5_code() {
        return l5_code;
    }

    public void setL5_code(String l5_code) {
        this.l5_code = l5_code;
    }

    public String getL5_name() {
        return l5_name;
    }

    public void setL5_name(String l5_name) {
        this.l5_name = l5_name;
    }

    public String getParent_id() {
        return parent_id;
    }

    public void setParent_id(String parent_id) {
        this.parent_id = parent_id;
    }

    public String getIs_parent() {
        return is_parent;
    }

    public void setIs_parent(String is_parent) {
        this.is_parent = is_parent;
    }

    public String getBuilder_type() {
        return builder_type;
    }

    public void setBuilder_type(String builder_type) {
        this.builder_type = builder_type;
    }

    public String getOriCode() {
        return oriCode;
    }

    public void setOriCode(String oriCode) {
        this.oriCode = oriCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Example: jygs 'A' and code 'A-101' give 'A.A-101'. A null jygs is concatenated as the text
     * 'null'.
     */
    public String getMapKey() {
        return getJygs() + "." + getCode();
    }

    /**
     * A parent_id of '0' marks a root and comes back as is. Otherwise the key uses this node's own
     * jygs, so a parent is only found within the same company.
     */
    public String getPid() {
        if ("0".equals(getParent_id())) {
            return "0";
        }
        return getJygs() + "." + getParent_id();
    }

    /**
     * Only the exact strings '1' and 'true' mark a node with children. null, '0', 'TRUE' or any
     * other value counts as a leaf.
     */
    public boolean isLastLevel() {
        String p = getIs_parent();
        if ("1".equals(p)) {
            return false;
        }
        if ("true".equals(p)) {
            return false;
        }
        return true;
    }

    /**
     * dataLevel is the ancestor's distance above this node minus one, so the parent is 0. Values 0
     * to 4 fill a slot, and any other value only adjusts level.
     */
    public void setLevelData(int dataLevel, MultilevelTableBean levelData) {
        switch (dataLevel) {
            case 0:
                setL0_code(levelData.getCode());
                setL0_name(levelData.getName());
                break;
            case 1:
                setL1_code(levelData.getCode());
                setL1_name(levelData.getName());
                break;
            case 2:
                setL2_code(levelData.getCode());
                setL2_name(levelData.getName());
                break;
            case 3:
                setL3_code(levelData.getCode());
                setL3_name(levelData.getName());
                break;
            case 4:
                setL4_code(levelData.getCode());
                setL4_name(levelData.getName());
                break;
            default:
                break;
        }

        // level only rises, to the slot number plus two, counting this node and every node up to
        // that ancestor. For example, an ancestor in slot 1 makes level at least 3.
        if (level < dataLevel + 2) {
            level = dataLevel + 2;
        }
    }

    /**
     * Shifts the parent's chain one place: the parent itself goes to l0, its l0 to l3 move to l1
     * to l4, and its l4 is dropped. level is left for the caller to set.
     */
    public void setAllLevelData(MultilevelTableBean levelData) {
        setL0_code(levelData.getCode());
        setL0_name(levelData.getName());
        setL1_code(levelData.getL0_code());
        setL1_name(levelData.getL0_name());
        setL2_code(levelData.getL1_code());
        setL2_name(levelData.getL1_name());
        setL3_code(levelData.getL2_code());
        setL3_name(levelData.getL2_name());
        setL4_code(levelData.getL3_code());
        setL4_name(levelData.getL3_name());
    }
}
