/*
 * Copies batch rows into a ClickHouse table without a transaction and without deletes, then runs a
 * ClickHouse optimize on the writer database.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.db.AbstractDb;
import cn.hutool.db.Db;
import cn.hutool.db.GlobalDbConfig;

import com.calnotor.common.utils.DbFactory;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.utils.DbUtils;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.SelectIntoUtil;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 插入数据后执行 clickhouse 优化；clickHouse不支持删除，也不使用事务
 **/
public class ClickHouseTableInsertOutPut extends DbTableDataCopyOutPut {

	protected Db getDb(BatchContext context) {
		JobConfigBean config = context.getJobContext().getJobConfig();
		return DbFactory.getDb(config.getWriterDb());
	}

	@Override
	public void handle(BatchContext context) {
		JobConfigBean jobConfig = context.getJobContext().getJobConfig();
		// Forcing "N" sends `doInsertData` down its non-transactional branch, which writes
		// straight to the writer database.
		jobConfig.setWriteParaByKeyValue("db_support_tx", "N");
		doInsertData(context);
		// Runs only after the insert returns, so a failed insert skips the optimize.
		DbUtils.runClickhouseOptimize(context,getDb(context));
	}

	@Override
	protected void insertData(AbstractDb db, JobConfigBean jobConfig, List<Map<String, Object>> items, BatchContext context) {
		//创建或更新记录时不返回id
		GlobalDbConfig.setReturnGeneratedKey(false);
		try {
			Map<String, Object> entityMap = getWriteByReadSql(context, items);
			try {
				// Unlike the parent, no insert-side transaction or delete wraps this call. Each
				// batch is one multi-row insert.
				db.insert(SelectIntoUtil.createEntity(items, jobConfig, context, entityMap, false));
			} catch (SQLException e) {
				SysExceptionEnum.SQL_ERROR.throwError(e, "待处理数据入库出现错误");
			}
		} finally {
			//还原全局设定
			GlobalDbConfig.setReturnGeneratedKey(true);
		}
	}

	@Override
	protected void deleteData(AbstractDb db, JobConfigBean jobConfig, List<Map<String, Object>> items, BatchContext context) {
		// Even in "delAndIns" mode, processData calls this, so rows are only ever appended.
		FutureJobLog.info("clickHouse不支持删除");
	}
}
