/*
 * Checks sliced runs. Numeric ranges, date ranges and value lists split a sqlInput query into
 * slices whose bounds fill :s_start, :s_end or :slice_id. Slices run serially or in parallel, and
 * each logs its own jobtranslog row. The slicer executor also runs prepared contexts on its pool.
 * Every test copies s_src rows into s_dst and counts them.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.json.JSONObject;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.spi.SlicerJobExecutor;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SliceJobTest extends JobTestSupport {

    @Autowired
    JobConfigSrv jobConfigSrv;

    @Autowired
    SlicerJobExecutor baseSlicerJobBaseExecutor;

    @BeforeEach
    void tables() throws Exception {
        // Ten rows with ids 0 to 9, groups 1 to 4, dates January to April.
        sql("drop table if exists s_src", "drop table if exists s_dst",
                "create table s_src (id int primary key, grp varchar(5), d date)",
                "create table s_dst (id int primary key, grp varchar(5), d date)",
                "insert into s_src values (0,'1','2024-01-05'),(1,'1','2024-01-31'),(2,'2','2024-02-01'),(3,'2','2024-02-29'),"
                        + "(4,'3','2024-03-01'),(5,'3','2024-03-15'),(6,'1','2024-01-10'),(7,'2','2024-02-10'),"
                        + "(8,'3','2024-03-20'),(9,'4','2024-04-01')");
    }

    JSONObject sliced(String name, String sql) {
        return job(name).set("read_obj_name", "sqlInput").set("read_sqlstr", sql)
                .set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"s_dst\",\"handleType\":\"ins\"}");
    }

    /**
     * Every slice ran once as its own batch, none failed, and together they read the rows given.
     */
    void assertSlices(String name, int slices, int rows) throws Exception {
        // s_dst is emptied at the end so the next run in the same test starts empty. jobtranslog
        // is not emptied, so the status check also covers earlier runs.
        assertEquals(rows, count("select count(*) from s_dst"));
        assertEquals(slices, count("select count(*) from jobtranslog where job_name = '" + name + "'"));
        assertEquals(0, count("select count(*) from jobtranslog where status <> 100"));
        sql("delete from s_dst");
    }

    @Test
    void numRangeSlicesCoverTheRangeOnceSeriallyAndOnThePool() throws Exception {
        String sql = "select * from s_src where id between :s_start and :s_end";
        // Slice settings as flat keys: ids up to 10 in three slices must read all ten rows.
        run(sliced("num", sql).set("slice_obj", "numRangeSlice").set("s_end", "10").set("s_tot", "3"));
        assertSlices("num", 3, 10);

        // The same settings given as JSON under slice, with four slices running in parallel.
        run(sliced("num_json", sql).set("slice_obj", "numRangeSlice").set("slice", "{\"s_end\":\"10\",\"s_tot\":4}")
                .set("slice_parallel", "Y"));
        assertSlices("num_json", 4, 10);
    }

    @Test
    void dateAndListSlicesReadTheirPart() throws Exception {
        // Month slices, mode 0, from January 1 to March 1. Three slices must read the nine rows of
        // January through March, leaving out only the April row.
        run(sliced("month", "select * from s_src where d >= :s_start and d < :s_end").set("slice_obj", "dateRangeSlice")
                .set("s_mode", "0").set("s_start", "2024-01-01").set("s_end", "2024-03-01"));
        assertSlices("month", 3, 9);

        // One slice per listed group. Groups 1, 2 and 3 hold three rows each, so 9 rows; group 4
        // is left out.
        run(sliced("list", "select * from s_src where grp = :slice_id").set("slice_obj", "dataListSlice")
                .set("slice", "{\"slice_id\":\"1,2,3\"}").set("slice_parallel", "Y"));
        assertSlices("list", 3, 9);

        // An unknown date mode must throw ServiceException.
        assertThrows(ServiceException.class, () -> run(sliced("bad", "select * from s_src").set("slice_obj", "dateRangeSlice")
                .set("s_mode", "9").set("s_start", "2024-01-01").set("s_end", "2024-03-01")));
    }

    @Test
    void slicerExecutorRunsPreparedContextsOnItsPool() throws Exception {
        // run hands the contexts to the pool and returns before they finish, so the test polls.
        baseSlicerJobBaseExecutor.run(Arrays.asList(
                jobConfigSrv.createContext(sliced("pre1", "select * from s_src where id < 5").toString()),
                jobConfigSrv.createContext(sliced("pre2", "select * from s_src where id >= 5").toString())));

        // Waits up to 100 × 200 ms = 20 s for both batches to reach 100.
        for (int i = 0; i < 100 && count("select count(*) from jobtranslog where status = 100") < 2; i++) {
            Thread.sleep(200);
        }
        // pre1 logs one batch, and s_dst holds all ten rows from both contexts (ids below 5 and
        // from 5 up).
        assertSlices("pre1", 1, 10);
    }
}
