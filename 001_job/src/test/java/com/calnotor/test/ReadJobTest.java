/*
 * Checks the reading side of jobs. It covers sqlInput in its paging modes, testOutput,
 * tableInput's incremental reads across read modes and across batches that end at one time, and
 * the retry executor re-reading a failed batch. Each test builds a JSON job with the support
 * helpers, runs it, and checks the result text or counts rows in the target table and jobtranslog.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONObject;

import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.RetryExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

class ReadJobTest extends JobTestSupport {

    @Autowired
    @Qualifier("baseRetryExecutor")
    RetryExecutor retryExecutor;

    /**
     * The content must start with 已读取[n] and contain 写入成功[n]. The count is formatted with
     * grouping, so 1001 rows must read as "1,001". A failed check prints the content.
     */
    static void assertRead(int rows, ReturnBiz<String> rtn) {
        assertEquals(200, rtn.getCode(), rtn.getContent());
        String count = String.format("%,d", rows);
        assertTrue(rtn.getContent().startsWith("已读取[" + count + "]") && rtn.getContent().contains("写入成功[" + count + "]"), rtn.getContent());
    }

    @Test
    void sqlInputReadsEveryRowOnceInEachPagingMode() throws Exception {
        sql("drop table if exists read_src", "create table read_src (id int primary key)",
                "insert into read_src values (1),(2),(3),(4),(5)");
        // The same job object is reused and mutated. Each later run replaces read_sqlstr and
        // read_para but keeps read_size until it is set again.
        JSONObject job = job("read_sql").set("read_obj_name", "sqlInput").set("writer_objname", "testOutput")
                .set("read_size", 2).set("biz_key_col", "id");

        // With read_size 2, the five rows come in pages of 2, 2 and 1 in each mode: paging Y with
        // a plain ordered query, limit with the {limitOrderCond} placeholder in the where clause,
        // and N with no paging.
        assertRead(5, run(job.set("read_sqlstr", "select id from read_src order by id").set("read_para", "{\"paging\":\"Y\"}")));
        assertRead(5, run(job.set("read_sqlstr", "select id from read_src where {limitOrderCond} order by id").set("read_para", "{\"paging\":\"limit\"}")));
        assertRead(5, run(job.set("read_sqlstr", "select id from read_src").set("read_para", "{\"paging\":\"N\"}")));

        // more than a thousand pages
        sql("insert into read_src select seq from seq_6_to_1001");
        // One row per page, so 1001 pages must each be read once.
        job.set("read_size", 1);
        assertRead(1001, run(job.set("read_sqlstr", "select id from read_src order by id").set("read_para", "{\"paging\":\"Y\"}")));
        assertRead(1001, run(job.set("read_sqlstr", "select id from read_src where {limitOrderCond} order by id").set("read_para", "{\"paging\":\"limit\"}")));
    }

    @Test
    void testOutputCompletesAndWritesNothing() throws Exception {
        sql("drop table if exists read_src", "create table read_src (id int primary key)", "insert into read_src values (1),(2),(3)");
        assertRead(3, run(job("trial").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id from read_src")
                .set("writer_objname", "testOutput")));
        // The run reports three rows read and written, while read_src still holds exactly its
        // three rows.
        assertEquals(3, count("select count(*) from read_src"));
    }

    /**
     * A first run reads everything, a second run only the rows that arrived since.
     */
    void incremental(String name, String timeKey, String timeType, int readMode, String... later) throws Exception {
        // later[0] is loaded before the first run and later[1] before the second. A third run must
        // find nothing new.
        sql("drop table if exists inc_src",
                "create table inc_src (id int primary key, t " + timeType + ")",
                "insert into inc_src values " + later[0]);
        JSONObject job = job(name).set("read_obj_name", "tableInput").set(timeKey, "t").set("keycol", "id")
                .set("read_sqlstr", "select id, t from inc_src where {trans} order by t, id")
                .set("read_para", "{\"read_mode\":" + readMode + "}").set("writer_objname", "testOutput");
        assertRead(3, run(job));
        sql("insert into inc_src values " + later[1]);
        assertRead(2, run(job));
        assertRead(0, run(job));
    }

    @Test
    void tableInputReadsOnlyNewRowsInEachReadMode() throws Exception {
        // In read mode 1, id 4 must be read even though its time is earlier than the greatest time
        // already read.
        incremental("inc_key", "biz_time_col", "datetime", 1,
                "(1,'2024-01-01 10:00:00'),(2,'2024-01-01 10:00:00'),(3,'2024-01-02 10:00:00')",
                "(4,'2024-01-01 09:00:00'),(5,'2024-01-03 10:00:00')");
        // In read mode 2, id 4 has the same time as the last row read but a greater key, and must
        // be read.
        incremental("inc_time_key", "biz_time_col", "datetime", 2,
                "(1,'2024-01-01 10:00:00'),(2,'2024-01-01 10:00:00'),(3,'2024-01-02 10:00:00')",
                "(4,'2024-01-02 10:00:00'),(5,'2024-01-03 10:00:00')");
        // Mode 0 with a bigint UTC time column, where the new rows are simply later.
        incremental("inc_utc", "biz_utc_time_col", "bigint", 0,
                "(1,1000),(2,1000),(3,2000)",
                "(4,3000),(5,4000)");
    }

    @Test
    void tableInputGoesOnAfterTheGreatestNumericKeyOfBatchesEndingAtOneTime() throws Exception {
        sql("drop table if exists inc_src", "create table inc_src (id int primary key, t datetime)");
        for (int id = 1; id <= 12; id++) {
            sql("insert into inc_src values (" + id + ", '2024-01-01 10:00:00')");
        }
        // batches end at keys 5, 10 and 12, all at the same time
        JSONObject job = job("inc_same_time").set("read_obj_name", "tableInput").set("biz_time_col", "t").set("keycol", "id")
                .set("read_sqlstr", "select id, t from inc_src where {trans} order by t, id").set("batch_num", 5)
                .set("writer_objname", "testOutput");
        // batch_num 5 splits the 12 rows into batches of 5, 5 and 2. The second run reads 0, so it
        // resumes after key 12 and not after an earlier batch's end.
        assertRead(12, run(job));
        assertRead(0, run(job));
    }

    @Test
    void tableInputRetryRereadsTheFailedBatchByItsTimes() throws Exception {
        sql("drop table if exists inc_src", "drop table if exists retry_dst", "create table inc_src (id int primary key, t datetime)",
                "insert into inc_src values (1,'2024-01-01 10:00:00'),(2,'2024-01-01 11:00:00'),(3,'2024-01-01 12:00:00')");
        JSONObject job = job("retry_time").set("read_obj_name", "tableInput").set("biz_time_col", "t").set("keycol", "id")
                .set("read_sqlstr", "select id, t from inc_src where {trans} order by t, id")
                .set("read_para", "{\"read_mode\":0,\"retry_read_mode\":0}").set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"retry_dst\",\"handleType\":\"ins\"}");
        // Stored in jobconfig because retry finds the job by its name.
        store(job);
        // retry_dst does not exist yet, so the first run fails with 500.
        assertEquals(500, run(job).getCode());
        // Id 4 is added after the failed batch, and the target table is created so the retry can
        // succeed.
        sql("insert into inc_src values (4,'2024-01-01 13:00:00')", "create table retry_dst (id int primary key, t datetime)");

        ReturnBiz<String> first = retryExecutor.retry(0, "retry_time");
        // The retry copies only the three rows of the failed batch's time range, not the later id
        // 4. Afterwards every jobtranslog row is at 100.
        assertEquals(3, count("select count(*) from retry_dst"));
        assertEquals(0, count("select count(*) from jobtranslog where status <> 100"));
        // a later retry, with nothing left to redo, leaves the first one's result as it was
        String firstMsg = first.getMsg();
        retryExecutor.retry(0, "retry_time");
        assertEquals(firstMsg, first.getMsg());
    }
}
