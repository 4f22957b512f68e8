package com.calnotor.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calnotor.job.model.ReturnBiz;

import org.junit.jupiter.api.Test;

class TableCopyJobTest extends JobTestSupport {

    @Test
    void sqlInputCopiesRowsAndLogsTheBatch() throws Exception {
        sql("drop table if exists copy_src", "drop table if exists copy_dst",
                "create table copy_src (id int primary key, name varchar(20))",
                "create table copy_dst (id int primary key, name varchar(20))",
                "insert into copy_src values (1,'a'),(2,'b'),(3,'c')");

        ReturnBiz<String> rtn = run(job("copy").set("read_obj_name", "sqlInput")
                .set("read_sqlstr", "select id, name from copy_src")
                .set("writer_objname", "dbTableDataCopyHandle")
                .set("writer_para", "{\"writer_table\":\"copy_dst\",\"handleType\":\"ins\"}"));

        assertEquals(200, rtn.getCode(), rtn.getContent());
        assertEquals(3, count("select count(*) from copy_dst"));
        assertEquals(1, count("select count(*) from jobtranslog where job_name='copy' and status=100 and row_count=3"));
    }
}
