/*
 * Checks that process_objname runs its transforms in the listed order: LogTransform, then split,
 * then pick. The result is copied into chain_dst, where the rows are checked. It also checks that
 * split's readme reports the split setting of the job's context.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.db.Entity;
import cn.hutool.json.JSONObject;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.utils.TransformRegistry;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TransformChainTest extends JobTestSupport {

    @Autowired
    JobConfigSrv jobConfigSrv;

    @Test
    void logSplitAndPickChangeRowsInOrder() throws Exception {
        // Row 1 has a splittable code, row 2 a code without a separator, and row 3 a null code.
        sql("drop table if exists chain_src", "drop table if exists chain_dst",
                "create table chain_src (id int primary key, code varchar(20), extra varchar(20))",
                "create table chain_dst (id int primary key, lft varchar(20), rgt varchar(20), kind varchar(20))",
                "insert into chain_src values (1,'a--b','x'),(2,'c',null),(3,null,'y')");
        // writer_para holds each transform's settings under its name. split maps column code to
        // the fields left and right. In pick.mapping, values starting with # name a row field, and
        // const is a plain value.
        JSONObject job = job("chain").set("read_obj_name", "sqlInput")
                .set("read_sqlstr", "select id, code, extra from chain_src")
                .set("process_objname", "LogTransform, split, pick")
                .set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", new JSONObject().set("writer_table", "chain_dst").set("handleType", "ins")
                        .set("split", new JSONObject().set("code", "left,right"))
                        .set("pick.mapping", new JSONObject().set("id", "#id").set("lft", "#left")
                                .set("rgt", "#right").set("kind", "const")).toString());

        ReturnBiz<String> rtn = run(job);

        assertEquals(200, rtn.getCode(), rtn.getContent());
        List<Entity> rows = db().query("select * from chain_dst order by id");
        assertEquals(3, rows.size());
        // a--b must split into a and b, and kind takes the constant.
        assertEquals("a|b|const", rows.get(0).getStr("lft") + "|" + rows.get(0).getStr("rgt") + "|" + rows.get(0).getStr("kind"));
        // A code without a separator fills only the first field.
        assertEquals("c|null", rows.get(1).getStr("lft") + "|" + rows.get(1).getStr("rgt"));
        // A null code leaves both fields null instead of failing the batch.
        assertEquals("null|null", rows.get(2).getStr("lft") + "|" + rows.get(2).getStr("rgt"));

        // The context is built from the same job text, so the readme sees the split mapping
        // configured above.
        List<String> readme = TransformRegistry.getInstance().getByName("split").readme(jobConfigSrv.createContext(job.toString()));
        assertTrue(readme.get(0).contains("参数名[split]") && readme.get(0).contains("left,right"), readme.toString());
    }
}
