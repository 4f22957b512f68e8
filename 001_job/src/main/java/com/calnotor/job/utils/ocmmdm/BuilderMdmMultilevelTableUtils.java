/*
 * Flattens a parent-linked hierarchy of rows into MultilevelTableBean objects that carry their
 * ancestors' codes and names in level slots. builderLevel first calls splitResult to convert every
 * row and index it by map key, with leaves also kept in a second map. Each leaf then walks up its
 * parent chain through lookUpLevel, filling slots on every node along the path. Visited nodes are
 * cached, so a leaf whose parent was already built copies that parent's slots instead of walking
 * again.
 */
package com.calnotor.job.utils.ocmmdm;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuilderMdmMultilevelTableUtils {

    /**
     * Returns null both for a root and for a parent key absent from the data, and either way the
     * caller's walk stops there.
     */
    private static MultilevelTableBean lookUpLevel(int level, MultilevelTableBean last, Map<String, MultilevelTableBean> notLastLevelData) {
        //如果已经是0则代表没有上级了
        String pId = last.getPid();
        if ("0".equals(pId)) {
            return null;
        }

        return notLastLevelData.get(pId);
    }

    /**
     * A JSONObject converts directly. Any other map is turned into JSON first and then into the
     * bean.
     */
    protected static MultilevelTableBean convertToBean(Map<String, Object> data) {
        if (data instanceof JSONObject) {
            return JSONObject.toJavaObject((JSONObject) data, MultilevelTableBean.class);
        }
        return JSONObject.toJavaObject((JSONObject) JSONObject.toJSON(data), MultilevelTableBean.class);
    }

    protected static void splitResult(Long entId, String mdmType, List<Map<String, Object>> result, boolean needJointCorp,
                                      Map<String, MultilevelTableBean> lastLevelData, Map<String, MultilevelTableBean> notLastLevelData) {
        MultilevelTableBean bean;
        Map<String, Object> data;
        String mapKey;
        for (int i = 0, rowCount = result.size(); i < rowCount; i++) {
            data = result.get(i);
            bean = convertToBean(data);
            if (bean.getEnt_id() == null) {
                bean.setEnt_id(entId);
            }
            //处理编码即父id的编码
            bean.setOriCode(bean.getCode());
            // Example with jygs 'A', code '101' and parent_id '10': code becomes 'A-101' and
            // parent_id 'A-10', giving map key 'A.A-101' and pid 'A.A-10', so the rebuilt keys of
            // parent and child still match.
            if (needJointCorp) {
                bean.setCode(bean.getJygs() + MdmUtils.corp_separator + bean.getCode());
                bean.setParent_id(bean.getJygs() + MdmUtils.corp_separator + bean.getParent_id());
            }
            bean.setBuilder_type(mdmType);

            mapKey = bean.getMapKey();
            //判断是否为最后一级
            if (bean.isLastLevel()) {
                lastLevelData.put(mapKey, bean);
            }
            // Every row, leaf or not, goes into this map, which lookUpLevel searches. A later row
            // with the same key replaces the earlier one.
            notLastLevelData.put(mapKey, bean);
        }
    }

    public static List<MultilevelTableBean> builderLevel(Long entId, String mdmType, boolean needJointCorp, List<Map<String, Object>> dataList) {
        List<MultilevelTableBean> rtn = new ArrayList<>();
        //获取最后一级的 map (jygs+.+code)
        Map<String, MultilevelTableBean> lastLevelData = new HashMap<>();
        //获取所有数据的map (jygs+.+code)
        Map<String, MultilevelTableBean> notLastLevelData = new HashMap<>();
        //获取已经查询过的上级的map (jygs+.+code)
        Map<String, MultilevelTableBean> overUpLevelData = new HashMap<>();

        //拆分原始数据
        splitResult(entId, mdmType, dataList, needJointCorp, lastLevelData, notLastLevelData);
        MultilevelTableBean cur;
        int level;
        //逐级查询上级
        List<MultilevelTableBean> levelTmpData = new ArrayList<>();
        for (MultilevelTableBean row : lastLevelData.values()) {
            //截取上级信息，找到顶级也就是根节点
            level = 0;
            cur = row;
            levelTmpData.clear();
            levelTmpData.add(row);
            while (true) {
                String pId = cur.getPid();
                //最顶级
                if ("0".equals(pId)) {
                    break;
                }
                //已经查过了就别在查了
                // Only the leaf itself takes a cached parent's levels whole; above it the walk
                // goes on, since its lower nodes still need the slots of each further ancestor.
                MultilevelTableBean overUpLevel = level == 0 ? overUpLevelData.get(pId) : null;
                if (overUpLevel == null) {
                    //未查询过就查询
                    cur = lookUpLevel(level, cur, notLastLevelData);
                    if (cur == null) {
                        break;
                    }
                    // Trace for leaf L, parent P and root R: step 0 sets L.l0 to P, and step 1
                    // sets L.l1 and P.l0 to R. R's parent is 0, so the walk ends with levels 3, 2
                    // and the default 1.
                    for (int i = 0; i < levelTmpData.size(); i++) {
                        MultilevelTableBean tmp = levelTmpData.get(i);
                        tmp.setLevelData(level - i, cur);
                    }

                    levelTmpData.add(cur);

                    level++;
                    // Ends the walk after six ancestors, which also bounds it if parent links
                    // loop. The sixth ancestor fills no slot of the leaf and only raises its level
                    // to 7.
                    if (level > 5) {
                        break;
                    }
                } else {
                    //已经处理过了
                    row.setAllLevelData(overUpLevel);
                    row.setLevel(overUpLevel.getLevel() + 1);
                    break;
                }
            }

            for (MultilevelTableBean upLevel : levelTmpData) {
                // Keyed like pId (jygs + "." + code), so nodes of companies sharing a code stay apart.
                overUpLevelData.put(upLevel.getMapKey(), upLevel);
            }
        }

        // The result holds every node reached from a leaf, with one entry per map key. Nodes not
        // reachable from any leaf are left out.
        rtn.addAll(overUpLevelData.values());

        return rtn;
    }

    public static List<MultilevelTableBean> builderLevel(BuilderContext context) {
        List<Map<String, Object>> dataList = new ArrayList<>();
        dataList.addAll(context.getResult().toJavaList(JSONObject.class));
        return builderLevel(context.getEntId(), context.getBuilderType(), context.isJointCorp(), dataList);
    }

}
