/*
 * Checks the init, completion and check hooks of a job that copies hook_src into hook_dst.
 * init_sqlstr adds a source row before reading, the completion SQL for the outcome writes to
 * hook_log, and a failing check stops the run. The tables are recreated before each test.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.json.JSONObject;

import com.calnotor.ocp.common.exception.ServiceException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HookTest extends JobTestSupport {

    @BeforeEach
    void tables() throws Exception {
        sql("drop table if exists hook_src", "drop table if exists hook_dst", "drop table if exists hook_log",
                "create table hook_src (id int primary key)",
                "create table hook_dst (id int primary key)",
                "create table hook_log (msg varchar(20))",
                "insert into hook_src values (1),(2)");
    }

    JSONObject hookJob() {
        return job("hook").set("read_obj_name", "sqlInput").set("read_sqlstr", "select id from hook_src")
                .set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"hook_dst\",\"handleType\":\"ins\"}")
                .set("init_db", "ompconfig").set("init_sqlstr", "insert into hook_src values (3)")
                .set("complete_db", "ompconfig")
                .set("complete_success_sql", "insert into hook_log values ('ok')")
                .set("complete_fail_sql", "insert into hook_log values ('fail')");
    }

    @Test
    void initRunsBeforeInputInBothForms() throws Exception {
        // Init adds id 3 before input, so 3 rows are copied.
        assertEquals(200, run(hookJob().set("initJob", "sqlInitHandle")).getCode());
        assertEquals(3, count("select count(*) from hook_dst"));

        // Deleting id 3 lets the next init insert it again without a primary key clash.
        sql("delete from hook_src where id = 3", "delete from hook_dst");
        // Without initJob, the init SQL is still expected to run, again giving 3 rows.
        assertEquals(200, run(hookJob()).getCode());
        assertEquals(3, count("select count(*) from hook_dst"));
    }

    @Test
    void onCompleteRunsTheSqlOfTheOutcome() throws Exception {
        assertEquals(200, run(hookJob().set("onComplete", "onComplete")).getCode());
        assertEquals(1, count("select count(*) from hook_log where msg = 'ok'"));

        // With hook_dst dropped the run must fail, and complete_fail_sql must log one 'fail' row.
        sql("drop table hook_dst");
        assertEquals(500, run(hookJob().set("onComplete", "onComplete")).getCode());
        assertEquals(1, count("select count(*) from hook_log where msg = 'fail'"));
    }

    @Test
    void failingCheckStopsTheJobBeforeInput() throws Exception {
        // The check comes before init and input: the source keeps its 2 rows and nothing is
        // copied.
        assertThrows(ServiceException.class, () -> run(hookJob().set("onCheckTag", "denyCheck")));
        assertEquals(0, count("select count(*) from hook_dst"));
        assertEquals(2, count("select count(*) from hook_src"));
    }
}
