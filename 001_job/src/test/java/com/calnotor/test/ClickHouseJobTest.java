/*
 * Runs jobs that read ch_src from the test database and write into the ClickHouse table ch_dst,
 * then counts ch_dst's rows to see whether an optimize ran. Every test starts from freshly created
 * tables on both sides.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.db.Db;
import cn.hutool.json.JSONObject;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.ReturnBiz;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * ClickHouse as writer_db "ch"; a ReplacingMergeTree target shows the optimize's effect, since
 * OPTIMIZE ... FINAL merges the rows of one key.
 */
class ClickHouseJobTest extends JobTestSupport {

    /**
     * Resolved through DbFactory, so the calnotor.db.ch properties must be set; the pooled source
     * is created once and reused by every call.
     */
    static Db ch() {
        return DbFactory.getDb("ch");
    }

    static long chCount() throws Exception {
        return ch().queryNumber("select count() from ch_dst").longValue();
    }

    @BeforeEach
    void tables() throws Exception {
        ch().execute("DROP TABLE IF EXISTS ch_dst");
        // Rows are keyed by id, and partitions split odd ids from even ones.
        ch().execute("CREATE TABLE ch_dst (id Int32, name String) ENGINE = ReplacingMergeTree() PARTITION BY id % 2 ORDER BY id");
        sql("drop table if exists ch_src", "create table ch_src (id int primary key, name varchar(20))",
                "insert into ch_src values (1,'a'),(2,'b'),(3,'c')");
    }

    JSONObject toClickHouse(String name, String output) {
        return job(name).set("read_obj_name", "sqlInput").set("read_sqlstr", "select id, name from ch_src")
                .set("writer_objname", output).set("writer_db", "ch");
    }

    @Test
    void tableInsertLandsRowsAndOptimizes() throws Exception {
        JSONObject job = toClickHouse("ch_insert", "clickHouseTableInsert")
                .set("writer_para", "{\"writer_table\":\"ch_dst\",\"handleType\":\"delAndIns\"}");
        // Two runs over the same 3 source rows must still leave exactly 3 rows.
        assertEquals(200, run(job).getCode());
        assertEquals(200, run(job).getCode());
        assertEquals(3, chCount());

        // a partition clause ClickHouse cannot parse fails the optimize, so the statement takes it; N skips it
        String para = "{\"writer_table\":\"ch_dst\",\"handleType\":\"ins\",\"optimize_partition\":\"(\"";
        // set changes job in place, so each later run uses the writer_para set most recently.
        assertEquals(500, run(job.set("writer_para", para + "}")).getCode());
        assertEquals(200, run(job.set("writer_para", para + ",\"optimize\":\"N\"}")).getCode());
    }

    @Test
    void execSqlRunsOnClickHouseThenOptimizes() throws Exception {
        JSONObject job = job("ch_exec").set("writer_objname", "clickHouseExecSql").set("writer_db", "ch").set("tag", "t")
                .set("writer_para", "{\"writer_table\":\"ch_dst\"}")
                .set("writer_sqlstr", "insert into ch_dst values (5, '#tag')");
        // Both runs insert id 5, and a count of 1 means the two rows were merged.
        assertEquals(200, run(job).getCode());
        assertEquals(200, run(job).getCode());
        assertEquals(1, chCount());
    }

    @Test
    void clickhouseOptimizeOnCompleteAfterAnotherOutput() throws Exception {
        JSONObject job = job("ch_complete").set("writer_objname", "execSql").set("writer_db", "ch")
                .set("writer_para", "{\"writer_table\":\"ch_dst\"}").set("onComplete", "clickhouseOptimize")
                .set("writer_sqlstr", "insert into ch_dst values (6, 'x')");
        // The writer is plain execSql with writer_table ch_dst; the ClickHouse optimize can only
        // come from the clickhouseOptimize completion hook.
        ReturnBiz<String> rtn = run(job);
        assertEquals(200, rtn.getCode(), rtn.getContent());
        assertEquals(200, run(job).getCode());
        assertEquals(1, chCount());
    }
}
