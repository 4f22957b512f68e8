/*
 * Runs a three-row table copy through the baseExecutor bean instead of the slice executor that run
 * uses. It checks both the copied rows and a single jobtranslog row at status 100 with row_count
 * 3.
 */
package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.spi.JobExecutor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

class TableCopyJobTest extends JobTestSupport {

    @Autowired
    @Qualifier("baseExecutor")
    JobExecutor baseExecutor;

    @Test
    void sqlInputCopiesRowsAndLogsTheBatch() throws Exception {
        sql("drop table if exists copy_src", "drop table if exists copy_dst",
                "create table copy_src (id int primary key, name varchar(20))",
                "create table copy_dst (id int primary key, name varchar(20))",
                "insert into copy_src values (1,'a'),(2,'b'),(3,'c')");

        // Same call shape as the support's run: the JSON text and a null second argument.
        ReturnBiz<String> rtn = baseExecutor.execute(job("copy").set("read_obj_name", "sqlInput")
                .set("read_sqlstr", "select id, name from copy_src")
                .set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"copy_dst\",\"handleType\":\"ins\"}").toString(), null);

        assertEquals(200, rtn.getCode(), rtn.getContent());
        assertEquals(3, count("select count(*) from copy_dst"));
        // A single log row means the three rows went through as one batch.
        assertEquals(1, count("select count(*) from jobtranslog where job_name='copy' and status=100 and row_count=3"));
    }
}
