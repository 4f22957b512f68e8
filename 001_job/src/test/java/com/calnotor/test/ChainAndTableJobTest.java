/*
 * Runs whole jobs against the test database to check four things: chaining to child jobs, tiered
 * parent-child transformation, writing into slice tables chosen by a key's CRC16 slot, and full
 * reload into a target table. Each test drops and recreates its own tables, builds a job as a
 * JSONObject through the JobTestSupport helpers, runs it, and checks the rows left behind. A
 * failed run shows up either as a ReturnBiz with code 500 or as a thrown ServiceException.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.db.Entity;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.calnotor.common.utils.Slicer;
import com.calnotor.job.component.handle.slice.NumRangeSlice;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.model.SliceInfo;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ChainAndTableJobTest extends JobTestSupport {

    @Test
    void eachParentRowRunsEachNamedJob() throws Exception {
        // The parent reads two ids; each of the two child jobs inserts one row per id, tagged with
        // its own name.
        sql("drop table if exists n_src", "drop table if exists n_dst",
                "create table n_src (id varchar(5))", "create table n_dst (id varchar(5), job varchar(5))",
                "insert into n_src values ('1'),('2')");
        for (String child : new String[]{"a", "b"}) {
            // The child jobs are only stored, not run; only the parent is run.
            store(job("next_" + child).set("writer_objname", "execSql")
                    .set("writer_sqlstr", "insert into n_dst values (:id, '" + child + "')"));
        }
        // writer_db lists the children by name, with a space after the comma.
        ReturnBiz<String> rtn = run(job("next_parent").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id from n_src")
                .set("writer_objname", "execNextJobOutput").set("writer_db", "next_a, next_b"));

        assertEquals(200, rtn.getCode(), rtn.getContent());
        // 2 parent rows times 2 children gives 4 rows, and 2 of them must come from next_b, the
        // name written after the space.
        assertEquals(4, count("select count(*) from n_dst"));
        assertEquals(2, count("select count(*) from n_dst where job = 'b'"));
    }

    @Test
    void tierTransformMergesParentRowAndChildRows() throws Exception {
        // Parent 1 has two child rows and parent 2 has one; t_child.pid is text while t_parent.id
        // is an int.
        sql("drop table if exists t_parent", "drop table if exists t_child",
                "create table t_parent (id int, name varchar(20))",
                "create table t_child (pid varchar(5), item varchar(20))",
                "insert into t_parent values (1,'one'),(2,'two')",
                "insert into t_child values ('1','x'),('1','y'),('2','z')");
        // The child query takes :id from each parent row; its writer_para names the wrapper key
        // parent and the list key items that hold the reduced child items.
        store(job("tier_child").set("read_obj_name", "sqlInput").set("read_sqlstr", "select pid, item from t_child where pid = :id")
                .set("process_objname", "tierDataTransform").set("config_para", "{\"onReduce\":true}")
                .set("writer_sqlstr", "{\"item\":\"#item\"}").set("writer_objname", "tierResultOutput")
                .set("writer_para", "{\"transform\":\"parent\",\"onReduce\":\"items\"}"));
        // tierResults is static, so it is emptied first; the size check then counts only this
        // run's results.
        TestApp.tierResults.clear();

        // The parent transforms each row into pname without merging, then hands it to tier_child.
        ReturnBiz<String> rtn = run(job("tier_parent").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id, name from t_parent")
                .set("keycol", "id").set("biz_key_col", "id").set("process_objname", "tierDataTransform")
                .set("config_para", "{\"transform\":true,\"mergeTO\":false}").set("writer_sqlstr", "{\"pname\":\"#name\"}")
                .set("writer_objname", "execNextJobOutput").set("writer_db", "tier_child"));

        assertEquals(200, rtn.getCode(), rtn.getContent());
        // One result per parent row is expected, each holding its parent's pname and only its own
        // children.
        assertEquals(2, TestApp.tierResults.size());
        String results = JSONUtil.toJsonStr(TestApp.tierResults);
        assertTrue(results.contains("{\"parent\":{\"pname\":\"one\",\"items\":[{\"item\":\"x\"},{\"item\":\"y\"}]}}"), results);
        assertTrue(results.contains("{\"parent\":{\"pname\":\"two\",\"items\":[{\"item\":\"z\"}]}}"), results);
    }

    @Test
    void slicedTablesTakeEachRowByItsCid() throws Exception {
        // sl_dst is the template table; sl_dst_001 already exists with an 'old' row, and task 77
        // is set to status 0 in rpt_job_task_slicer.
        sql("drop table if exists sl_dst", "drop table if exists sl_dst_000", "drop table if exists sl_dst_001",
                "drop table if exists sl_dst_002", "drop table if exists sl_src",
                "create table sl_dst (cid varchar(10), v int)", "create table sl_src (cid varchar(10), v int)",
                "create table sl_dst_001 like sl_dst", "insert into sl_dst_001 values ('old', 0)",
                "insert into sl_src values ('a',1),('b',2),('c',3),('d',4),('e',5),('f',6)",
                "insert into rpt_job_task_slicer values (77, 0) on duplicate key update status = 0");
        // slide_count 3 spreads the rows over sl_dst_000 to sl_dst_002.
        JSONObject job = job("slicer").set("read_obj_name", "sqlInput").set("read_sqlstr", "select cid, v from sl_src")
                .set("initJob", "createSliderTableHandle").set("writer_objname", "dataPullBySlicerOupPut")
                .set("writer_para", "{\"writer_table\":\"sl_dst\",\"slide_count\":\"3\"}")
                .set("onComplete", "slicerJobOnComplete").set("trans_id", 77);

        assertEquals(200, run(job).getCode());

        // The row that was already in sl_dst_001 must survive the run.
        assertEquals(1, count("select count(*) from sl_dst_001 where cid = 'old'"));
        // The expected table for each cid is worked out separately: slot by CRC16, slice by
        // Slicer, and the slot must fall within the matching range of a three-way NumRangeSlice
        // over 0 to 16382.
        List<SliceInfo> ranges = new NumRangeSlice().slice(new SliceInfo("0", "0", "16382", "3"));
        for (Entity row : db().query("select cid from sl_src")) {
            int slot = new Slicer().getSlotId(row.getStr("cid"));
            int table = new Slicer().getSliceId(slot, 3);
            SliceInfo range = ranges.get(table);
            assertTrue(slot >= Integer.parseInt(range.getsStart()) && slot <= Integer.parseInt(range.getsEnd()));
            // %03d pads the slice index, so slice 1 is sl_dst_001; each cid must appear there
            // exactly once.
            assertEquals(1, count(String.format("select count(*) from sl_dst_%03d where cid = '%s'", table, row.getStr("cid"))));
        }
        // After completion, task 77's status is expected to be 99.
        assertEquals(99, count("select status from rpt_job_task_slicer where task_id = 77"));

        // a row without a cid fails the batch instead of losing it quietly
        sql("insert into sl_src values (null, 7)");
        assertEquals(500, run(job).getCode());
    }

    @Test
    void fullReloadSwapsTheTableOnlyWhenCountsMatch() throws Exception {
        // fr_dst starts with a single old row, id 9, that a successful reload must replace.
        sql("drop table if exists fr_src", "drop table if exists fr_dst", "drop table if exists fr_dst_temp",
                "create table fr_src (id int, t date)", "create table fr_dst (id int, t date)",
                "insert into fr_src values (1,'2024-01-01'),(2,'2024-01-02')", "insert into fr_dst values (9,'2020-01-01')");
        // sqlColumnRelationMap maps ph_key to id and stat_time to t.
        JSONObject job = job("full").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id, t from fr_src")
                .set("read_para", "{\"read_table\":\"fr_src\"}").set("initJob", "fullDoseDataInitHandle")
                .set("onComplete", "fullDoseOnComplete").set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"fr_dst\",\"handleType\":\"ins\"}")
                .set("sqlColumnRelationMap", Map.of("ph_key", "id", "stat_time", "t"));

        // A source row with a null date makes run throw instead of returning 500, and fr_dst must
        // still hold its old row.
        sql("insert into fr_src values (3, null)");
        assertThrows(ServiceException.class, () -> run(job));
        assertEquals(1, count("select count(*) from fr_dst where id = 9"));

        // Once that row is gone the run succeeds; fr_dst then holds just the 2 source rows, and no
        // table whose name starts with fr_dst_temp is left.
        sql("delete from fr_src where id = 3");
        assertEquals(200, run(job).getCode());
        assertEquals(2, count("select count(*) from fr_dst"));
        assertEquals(0, count("select count(*) from information_schema.tables where table_name like 'fr_dst_temp%'"));
    }
}
