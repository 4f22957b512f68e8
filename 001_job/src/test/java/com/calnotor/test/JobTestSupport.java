package com.calnotor.test;

import cn.hutool.core.io.resource.ResourceUtil;
import cn.hutool.db.Db;
import cn.hutool.db.Entity;
import cn.hutool.json.JSONObject;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.JobExecutor;

import java.sql.SQLException;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Base of the job tests: a Spring Boot context with 001_job's auto-configuration, the schema in
 * MariaDB (database calnotor_test) and jobs run by the baseSliceExecutor bean.
 */
@SpringBootTest(classes = TestApp.class)
public abstract class JobTestSupport {

    /**
     * Jobs run through the slice executor, which the slice tests rely on. Unsliced jobs go through
     * it as well.
     */
    @Autowired
    @Qualifier("baseSliceExecutor")
    protected JobExecutor executor;

    @BeforeEach
    void schema() throws SQLException {
        // Runs before every test, so each statement must succeed against an existing schema. The
        // split on ';' also means no statement may hold a ';' inside a literal.
        for (String sql : ResourceUtil.readUtf8Str("db/schema-mysql.sql").split(";")) {
            // Skips pieces that are only whitespace or '--' comments, such as the text after the
            // last ';'. The comment is stripped only for this check, not from what is executed.
            if (sql.replaceAll("--.*", "").trim().length() > 0) {
                db().execute(sql);
            }
        }
        // Tests count log and config rows by job name, so both tables start empty.
        db().execute("delete from jobtranslog");
        db().execute("delete from jobconfig");
    }

    protected static Db db() {
        // Every table the tests touch lives in ompconfig; job() points read_db and writer_db there
        // too.
        return DbFactory.getDb("ompconfig");
    }

    protected static void sql(String... sqls) throws SQLException {
        for (String s : sqls) {
            db().execute(s);
        }
    }

    /**
     * The query must yield one number, as count(*) does.
     */
    protected static long count(String sql) throws SQLException {
        return db().queryNumber(sql).longValue();
    }

    /**
     * A job config with the keys every test job shares: batch log in ompconfig, base handle.
     */
    protected static JSONObject job(String name) {
        return new JSONObject().set("jobName", name).set("job_type", "baseJobHandle")
                .set("read_db", "ompconfig").set("writer_db", "ompconfig");
    }

    /**
     * Stores the job as a jobconfig row, for runs that find it by its name.
     */
    protected static void store(JSONObject job) throws SQLException {
        // The name goes to the jobname column.
        Entity row = Entity.create("jobconfig").set("jobname", job.getStr("jobName"));
        // Every value is stored as text: numbers as digits, a nested JSONObject as its JSON.
        job.forEach((k, v) -> row.set(k, v.toString()));
        // The forEach also copied the jobName key; its value is already in jobname.
        row.remove("jobName");
        db().insert(row);
    }

    protected ReturnBiz<String> run(JSONObject job) {
        // Runs the config straight from its JSON text, so no jobconfig row is needed unless a
        // later lookup by name is.
        return executor.execute(job.toString(), null);
    }
}
