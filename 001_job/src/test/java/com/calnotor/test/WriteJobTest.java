/*
 * Checks the writing side of jobs. It covers the table copy in insert and delete-then-insert
 * modes, transaction modes and their log rows, replacing rows by group, SQL-only outputs, which
 * thread each job type writes on, and batch splitting with stop-on-error on or off. Each test
 * copies w_src into w_dst, or runs SQL, and counts the resulting rows and jobtranslog entries.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.model.ReturnBiz;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class WriteJobTest extends JobTestSupport {

    @Autowired
    JobConfigSrv jobConfigSrv;

    @BeforeEach
    void tables() throws Exception {
        // w_src has a secret column that w_dst lacks, and w_dst has a src column that w_src lacks.
        sql("drop table if exists w_src", "drop table if exists w_dst",
                "create table w_src (id int primary key, grp varchar(5), name varchar(20), secret varchar(20))",
                "create table w_dst (id int primary key, grp varchar(5), name varchar(20), src varchar(20))",
                "insert into w_src values (1,'A','a','s'),(2,'A','b','s'),(3,'B','c','s'),(4,'B','d','s'),(5,'C','e','s'),(6,'C','f','s')");
    }

    /**
     * writer_sqlstr sets src to 'copied' and drops secret (secret@del), so the copied rows fit
     * w_dst. The assertions on src show the added column.
     */
    JSONObject copy(String name, String writerPara) {
        return job(name).set("read_obj_name", "sqlInput").set("read_sqlstr", "select * from w_src order by id")
                .set("biz_key_col", "id").set("writer_objname", "dbTableDataCopyHandle").set("writer_para", writerPara)
                .set("writer_sqlstr", "{\"src\":\"copied\",\"secret@del\":\"\"}");
    }

    @Test
    void tableCopyInsertsOrReplacesByKeyWithColumnChanges() throws Exception {
        sql("insert into w_dst values (1,'A','old','x')");
        // Id 1 already exists, so the plain insert fails with 500. w_dst still holds only the old
        // row, so none of the batch was kept.
        assertEquals(500, run(copy("w_ins", "{\"writer_table\":\"w_dst\",\"handleType\":\"ins\"}")).getCode());
        assertEquals(1, count("select count(*) from w_dst"));

        // delAndIns replaces by key: all six rows must carry src 'copied', and id 1 must now have
        // name 'a'.
        assertEquals(200, run(copy("w_del_ins", "{\"writer_table\":\"w_dst\",\"handleType\":\"delAndIns\"}")).getCode());
        assertEquals(6, count("select count(*) from w_dst where src = 'copied'"));
        assertEquals(1, count("select count(*) from w_dst where id = 1 and name = 'a'"));
    }

    @Test
    void transModesLogTheBatchOrNot() throws Exception {
        String para = "{\"writer_table\":\"w_dst\",\"handleType\":\"ins\"}";
        assertEquals(200, run(copy("w_mode0", para).set("trans_mode", "0")).getCode());
        // trans_mode 0 logs one batch row at 100 with row_count 6.
        assertEquals(1, count("select count(*) from jobtranslog where job_name = 'w_mode0' and status = 100 and row_count = 6"));

        sql("delete from w_dst");
        // trans_mode 99 writes the rows but logs no batch row.
        assertEquals(200, run(copy("w_mode99", para).set("trans_mode", "99")).getCode());
        assertEquals(6, count("select count(*) from w_dst"));
        assertEquals(0, count("select count(*) from jobtranslog where job_name = 'w_mode99'"));

        // one session: the rows of a failing batch roll back and its log row stays at 101
        sql("delete from w_dst", "insert into w_dst values (5,'C','old','x')");
        // Id 5 clashes, so the run fails. w_dst must be back to the one row present before, and
        // the log row is left at 101.
        assertEquals(500, run(copy("w_mode2", para).set("trans_mode", "2")).getCode());
        assertEquals(1, count("select count(*) from w_dst"));
        assertEquals(1, count("select count(*) from jobtranslog where job_name = 'w_mode2' and status = 101"));
        sql("delete from w_dst");
        // Rerun under the same name once the clash is gone: all six rows are written and a 100 row
        // is logged.
        assertEquals(200, run(copy("w_mode2", para).set("trans_mode", "2")).getCode());
        assertEquals(6, count("select count(*) from w_dst"));
        assertEquals(1, count("select count(*) from jobtranslog where job_name = 'w_mode2' and status = 100"));
    }

    @Test
    void delByGroupReplacesOnlyTheGroupsOfTheBatch() throws Exception {
        // Row 10 is in group A and row 11 in group D.
        sql("insert into w_dst values (10,'A','old','x'),(11,'D','keep','x')");
        ReturnBiz<String> rtn = run(job("w_group").set("read_obj_name", "sqlInput")
                .set("read_sqlstr", "select id, grp, name from w_src where grp = 'A'")
                .set("writer_objname", "delByGroupAndInsOutPut")
                .set("writer_para", "{\"writer_table\":\"w_dst\",\"group_key\":\"grp\"}"));

        // Only group A is read. Its old row 10 must be gone and ids 1 and 2 in its place, while
        // the group D row stays, so 3 rows in all.
        assertEquals(200, rtn.getCode(), rtn.getContent());
        assertEquals(2, count("select count(*) from w_dst where grp = 'A' and id in (1,2)"));
        assertEquals(3, count("select count(*) from w_dst"));
    }

    @Test
    void execSqlRunsWithTheJobsInputAndNoInput() throws Exception {
        sql("drop table if exists w_exec", "create table w_exec (d varchar(10), tag varchar(30))");
        // Both outputs run with no read_obj_name: :curday is a named parameter and #tag takes the
        // tag value.
        for (String output : new String[]{"execSql", "dbSelectIntoHandle"}) {
            ReturnBiz<String> rtn = run(job("w_" + output).set("writer_objname", output).set("tag", output + "$1").set("ta", "x")
                    .set("curday", "2024-05-06")
                    .set("writer_sqlstr", "insert into w_exec select :curday, '#tag' from w_src where id = 1"));
            assertEquals(200, rtn.getCode(), rtn.getContent());
        }
        // The expected tags show #tag takes the whole value, $1 included, and is not read as #ta
        // followed by g.
        assertEquals(2, count("select count(*) from w_exec where d = '2024-05-06' and tag in ('execSql$1','dbSelectIntoHandle$1')"));
    }

    @Test
    void eachJobRunsOnTheHandleOfItsJobType() {
        List<String> threads = new CopyOnWriteArrayList<>();
        for (String type : new String[]{"batchJobHandle", "baseJobHandle", "batchJobHandle"}) {
            JobContext context = jobConfigSrv.createContext(job("w_" + type).set("job_type", type)
                    .set("read_obj_name", "sqlInput").set("read_sqlstr", "select id from w_src").toString());
            // Replaces the context's output so each written batch records its thread name instead
            // of writing rows.
            context.getOutputFunc = c -> batch -> threads.add(Thread.currentThread().getName());
            assertEquals(200, executor.execute(context).getCode());
        }
        // batchJobHandle writes on its pool, baseJobHandle on the job's own thread
        String self = Thread.currentThread().getName();
        assertNotEquals(self, threads.get(0));
        assertEquals(self, threads.get(1));
        assertNotEquals(self, threads.get(2));
    }

    @Test
    void batchHandlesSplitTheRowsAndStopOnErrorOrNot() throws Exception {
        String para = "{\"writer_table\":\"w_dst\",\"handleType\":\"ins\"}";
        // batch_num 2 splits the six rows into three batches, each logged at 100, on
        // batchJobHandle.
        assertEquals(200, run(copy("w_batch", para).set("batch_num", 2).set("job_type", "batchJobHandle")).getCode());
        assertEquals(6, count("select count(*) from w_dst"));
        assertEquals(3, count("select count(*) from jobtranslog where job_name = 'w_batch' and status = 100"));

        sql("delete from w_dst");
        // The same three batches on the default baseJobHandle.
        assertEquals(200, run(copy("w_base", para).set("batch_num", 2)).getCode());
        assertEquals(6, count("select count(*) from w_dst"));
        assertEquals(3, count("select count(*) from jobtranslog where job_name = 'w_base' and status = 100"));

        sql("delete from w_dst", "insert into w_dst values (3,'B','old','x')");
        // Rows go in id order as (1,2), (3,4), (5,6), and the batch with id 3 clashes. With
        // on_error_stop Y the run fails after it, leaving the old row 3 plus 1 and 2, so 3 rows.
        assertEquals(500, run(copy("w_stop", para).set("batch_num", 2).set("on_error_stop", "Y")).getCode());
        assertEquals(3, count("select count(*) from w_dst"));

        sql("delete from w_dst", "insert into w_dst values (3,'B','old','x')");
        // With on_error_stop N the run carries on and reports code 200. 写入失败[2] counts the
        // clashing batch's two rows, and w_dst ends with 5 rows: the old row 3 plus ids 1, 2, 5
        // and 6.
        ReturnBiz<String> rtn = run(copy("w_go_on", para).set("batch_num", 2).set("on_error_stop", "N"));
        assertEquals(200, rtn.getCode());
        assertTrue(rtn.getContent().contains("写入失败[2]"), rtn.getContent());
        assertEquals(5, count("select count(*) from w_dst"));
    }
}
