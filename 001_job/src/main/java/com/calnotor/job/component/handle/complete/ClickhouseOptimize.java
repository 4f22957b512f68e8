/*
 * Runs a manual ClickHouse OPTIMIZE once a job completes, for tables that are partitioned by hand.
 * It passes the job configuration and a database handle to DbUtils.runClickhouseOptimize.
 */
package com.calnotor.job.component.handle.complete;

import cn.hutool.db.Db;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.model.JobContext;
import com.calnotor.job.spi.JobComplete;
import com.calnotor.job.utils.DbUtils;

/**
 * @Description: clickhouse优化，具有手动分区的表手动optimize
 */
public class ClickhouseOptimize implements JobComplete {

    @Override
    public void onComplete(JobContext context) {
        JobConfigBean config = context.getJobConfig();
        DbUtils.runClickhouseOptimize(config, getDb(config));
    }

    /**
     * Supplies the handle opened on the writer database; a subclass can override this to optimize
     * tables held in another data source.
     */
    protected Db getDb(JobConfigBean config){
        return DbFactory.getDb(config.getWriterDb());
    }
}
