-- tables of the ompconfig data source: job configs and the batch log. rpt_job_task_slicer, the slicer
-- task status, belongs in the read_db data source of the sliced-table jobs

CREATE TABLE IF NOT EXISTS jobconfig (
    jobname              VARCHAR(100) NOT NULL PRIMARY KEY,
    job_code             VARCHAR(100),
    job_type             VARCHAR(100),
    biz_time_col         VARCHAR(100),
    biz_utc_time_col     VARCHAR(100),
    keycol               VARCHAR(100),
    biz_key_col          VARCHAR(100),
    config_para          TEXT,
    complete_db          VARCHAR(100),
    complete_success_sql TEXT,
    complete_fail_sql    TEXT,
    complete_exec_mode   VARCHAR(10),
    writer_sqlstr        TEXT,
    writer_para          TEXT,
    writer_objname       VARCHAR(100),
    writer_db            VARCHAR(500),
    read_db              VARCHAR(500),
    read_obj_name        VARCHAR(100),
    read_sqlstr          TEXT,
    read_para            TEXT,
    init_db              VARCHAR(100),
    init_sqlstr          TEXT,
    skiperr              VARCHAR(10),
    process_objname      VARCHAR(500),
    process_para         TEXT,
    retry_param_cols     VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS jobtranslog (
    trans_id              BIGINT NOT NULL PRIMARY KEY,
    job_code              VARCHAR(200),
    job_name              VARCHAR(100),
    job_id                VARCHAR(50),
    batch_no              INT,
    status                INT,
    exec_start_time       DATETIME,
    exec_end_time         DATETIME,
    exec_count            INT DEFAULT 0,
    row_count             INT DEFAULT 0,
    trans_begin_key       VARCHAR(200),
    trans_end_key         VARCHAR(200),
    trans_begin_timestamp BIGINT,
    trans_end_timestamp   BIGINT,
    trans_begin_time      DATETIME,
    trans_end_time        DATETIME,
    last_err_msg          VARCHAR(1000),
    input_data_param      TEXT,
    KEY idx_jobtranslog_job (job_code, job_name)
);

CREATE TABLE IF NOT EXISTS rpt_job_task_slicer (
    task_id BIGINT NOT NULL PRIMARY KEY,
    status  INT
);
