/*
 * Runs each SQL statement through the inherited executor and then runs a ClickHouse optimize on
 * the same database handle.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.db.AbstractDb;

import com.calnotor.job.model.BatchContext;
import com.calnotor.job.utils.DbUtils;

import java.util.Map;

/**
 * 执行语句后执行 clickhouse 优化
 **/
public class ClickHouseExecSqlOutput extends ExecSqlOutput {

	@Override
	protected void execute(BatchContext context, AbstractDb db, String sql, Map<String, Object> param) {
		super.execute(context,db,sql,param);
		DbUtils.runClickhouseOptimize(context,db);
	}

}
