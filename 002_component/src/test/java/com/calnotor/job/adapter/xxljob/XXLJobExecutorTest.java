/*
 * Tests the job executor end to end through its trigger interface. Before each test it rebuilds
 * the schema from a SQL script, empties the job tables, refills a three-row source table and
 * registers two job configs. Each test then triggers runs with TriggerJob against the executor's
 * port. It checks the return code in the run's log, the rows copied into xxl_dst and the status of
 * each batch in jobtranslog.
 */
package com.calnotor.job.adapter.xxljob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.adapter.xxljob.component.XXLStandardJob;
import com.calnotor.stub.xxljob.admin.TriggerJob;
import com.xxl.job.core.biz.model.ReturnT;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The executor program started on a free port, each run triggered by the scheduler stand-in.
 */
@SpringBootTest(classes = XXLJobExecutorApplication.class)
class XXLJobExecutorTest {

    @Autowired
    XXLStandardJob standardJobHandler;

    /**
     * Written by settings before the context starts and read by trigger, so both sides use the
     * same port; static because the property source method is static.
     */
    static int port;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the OS choose a free port, and the socket is closed at once so the executor
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        registry.add("xxl.job.executor.port", () -> port);
        registry.add("xxl.job.executor.logpath", () -> "target/xxl-job-logs");
        registry.add("calnotor.db.ompconfig.url", () -> "jdbc:mariadb://127.0.0.1:3306/calnotor_test?createDatabaseIfNotExist=true");
    }

    static Db db() {
        return DbFactory.getDb("ompconfig");
    }

    @BeforeEach
    void data() throws Exception {
        // Splits the script on every semicolon, so a semicolon inside a literal in the script
        // would break a statement.
        for (String sql : ResourceUtil.readUtf8Str("db/schema-mysql.sql").split(";")) {
            // Drops text from "--" to the end of each line only to test for emptiness; pieces that
            // hold only comments or whitespace are skipped, and the rest run unchanged.
            if (sql.replaceAll("--.*", "").trim().length() > 0) {
                db().execute(sql);
            }
        }
        // Clearing the log and config tables means the status counts checked later come only from
        // this test's runs.
        db().execute("delete from jobtranslog");
        db().execute("delete from jobconfig");
        // xxl_dst is dropped and not recreated here, so each test decides whether the target
        // exists; the failure test depends on it missing.
        db().execute("drop table if exists xxl_src");
        db().execute("drop table if exists xxl_dst");
        db().execute("create table xxl_src (id int primary key, name varchar(20))");
        db().execute("insert into xxl_src values (1,'a'),(2,'b'),(3,'c')");
        config("xxl_copy", "select id, name from xxl_src where {trans} and mod(id, :total) = :index order by id", "ins");
        // a retry is not sharded, so its job reads without the sharding parameters
        config("xxl_retry", "select id, name from xxl_src where {trans} order by id", "delAndIns");
    }

    /**
     * Both jobs read from and write to the ompconfig database and share key column id; only the
     * SQL and the write handleType differ.
     */
    void config(String jobName, String sql, String handleType) throws Exception {
        db().insert(Entity.create("jobconfig").set("jobname", jobName).set("job_type", "baseJobHandle")
                .set("read_obj_name", "tableInput").set("read_db", "ompconfig").set("keycol", "id")
                .set("read_sqlstr", sql)
                .set("read_para", "{\"read_mode\":1,\"retry_read_mode\":1}")
                .set("writer_objname", "dbTableDataCopyHandle").set("writer_db", "ompconfig")
                .set("writer_para", "{\"writer_table\":\"xxl_dst\",\"handleType\":\"" + handleType + "\"}"));
    }

    String trigger(String handler, String param, int index, int total) throws Exception {
        return TriggerJob.trigger("127.0.0.1:" + port, null, handler, param, index, total);
    }

    @Test
    void standardRunCopiesTheShardItIsGiven() throws Exception {
        db().execute("create table xxl_dst (id int primary key, name varchar(20))");

        // With index 1 and total 2, the filter mod(id, 2) = 1 keeps ids 1 and 3, so two rows are
        // read and both land in xxl_dst.
        String log = trigger("standardJobHandler", "{\"jobname\":\"xxl_copy\"}", 1, 2);

        assertEquals(200, TriggerJob.returnCode(log), log);
        assertTrue(log.contains("已读取[2]条数据"), log);
        assertEquals(2, db().queryNumber("select count(*) from xxl_dst where mod(id, 2) = 1").intValue());
        assertEquals(2, db().queryNumber("select count(*) from xxl_dst").intValue());

        // run outside a trigger, with no sharding context, it is the only shard and reads every row
        db().execute("delete from xxl_dst");
        db().execute("delete from jobtranslog");
        // Calls the handler bean directly, so no trigger or log file is involved and the result
        // comes back as a ReturnT.
        ReturnT<String> rtn = standardJobHandler.execute("{\"jobname\":\"xxl_copy\"}");
        assertEquals(200, rtn.getCode(), rtn.getContent());
        assertEquals(3, db().queryNumber("select count(*) from xxl_dst").intValue());
    }

    @Test
    void failedRunReturns500AndRetryWritesTheFailedBatches() throws Exception {
        // batch_num 2 over three rows gives two batches (ids 1 and 2, then id 3); both fail
        // because xxl_dst is missing, and on_error_stop N lets the second batch run after the
        // first fails.
        String log = trigger("standardJobHandler", "{\"jobname\":\"xxl_retry\",\"batch_num\":2,\"on_error_stop\":\"N\"}", 0, 1);
        List<Entity> failed = db().query("select trans_id from jobtranslog where status = 101 order by batch_no");
        assertEquals(2, failed.size(), log);

        log = trigger("standardJobHandler", "{\"jobname\":\"xxl_retry\"}", 0, 1);
        // A run whose batches fail ends with code 500, and the log names the missing table.
        assertEquals(500, TriggerJob.returnCode(log), log);
        assertTrue(log.contains("xxl_dst"), log);

        db().execute("create table xxl_dst (id int primary key, name varchar(20))");
        // The first failed batch holds ids 1 and 2, so retrying it alone gives two rows;
        // exec_count 2 counts the first attempt plus this retry.
        long transId = failed.get(0).getLong("trans_id");
        log = trigger("jobRetryHandler", "{\"jobname\":\"xxl_retry\",\"transId\":" + transId + "}", 0, 1);
        assertEquals(200, TriggerJob.returnCode(log), log);
        assertEquals(2, db().queryNumber("select count(*) from xxl_dst").intValue());
        assertEquals(2, db().queryNumber("select exec_count from jobtranslog where status = 100 and trans_id = " + transId).intValue());

        // Without a transId, the retry takes every record still not at status 100, which adds id 3
        // and leaves no failed record behind.
        log = trigger("jobRetryHandler", "{\"jobname\":\"xxl_retry\"}", 0, 1);
        assertEquals(200, TriggerJob.returnCode(log), log);
        assertEquals(3, db().queryNumber("select count(*) from xxl_dst").intValue());
        assertEquals(0, db().queryNumber("select count(*) from jobtranslog where status <> 100").intValue());
    }
}
