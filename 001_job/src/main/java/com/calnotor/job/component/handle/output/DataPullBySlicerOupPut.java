/*
 * Splits a batch across numbered shard tables and writes them in one transaction on the writer
 * database. Rows are grouped by "cid", and each cid is turned into a slice number by `Slicer`.
 * Groups that land on the same slice are merged, and each merged list is inserted into
 * "<writer_table>_<NNN>". Any failure rolls back all inserts and rethrows as an SQL error.
 */
package com.calnotor.job.component.handle.output;

import cn.hutool.db.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.calnotor.common.utils.DbFactory;
import com.calnotor.common.utils.Slicer;
import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.BatchContext;
import com.calnotor.job.model.JobConfigBean;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.Output;
import com.calnotor.job.utils.SelectIntoUtil;
import com.calnotor.ocp.common.exception.SysExceptionEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

public class DataPullBySlicerOupPut implements Output {
	public JobExecutor executor;
	public JobConfigSrv configSrv;

	@Override
	public void handle(BatchContext context) {
		try {
			allocationTable(context);
		} catch (Exception e) {
			SysExceptionEnum.SQL_ERROR.throwThisException(e, "分片处理任务失败");
		}

	}

	public void allocationTable(BatchContext context) {
		DataSource dataSource = DbFactory.getDs(context.getJobContext().getJobConfig().getWriterDb());
		Session session = Session.create(dataSource);
		try {
			List<Map<String, Object>> items = context.getDataContainer();
			// A row whose cid is null makes groupingBy throw, which fails the batch below.
			Map<String, List<Map<String, Object>>> resultGroupMap = items.stream().collect(Collectors.groupingBy(m -> (String) m.get("cid")));
			Slicer slicer = new Slicer();
			JobConfigBean jobConfig = context.getJobContext().getJobConfig();

			// Both "writer_table" and "slide_count" come from the writer parameter JSON.
			// "slide_count" must be a string holding an integer, because a JSON number fails the
			// String cast.
			HashMap<String, Object> paraMap = JSON.parseObject(jobConfig.getWriterPara(), new TypeReference<HashMap<String, Object>>() {
			});
			String writeTable = (String) paraMap.get("writer_table");
			String totalSliderStr = (String) paraMap.get("slide_count");
			Map<String, List<Map<String, Object>>> stringListMap = new HashMap<>();//strMap-k表名
			for (Map.Entry<String, List<Map<String, Object>>> entry : resultGroupMap.entrySet()) {
				// The cid maps to a slot, and the slot maps to one of slide_count slices. For
				// example, slice 7 gives suffix "007", and writer_table "orders" then gives table
				// "orders_007". Numbers of four digits or more are not truncated.
				int tableNo = slicer.getSliceId(slicer.getSlotId(entry.getKey()), Integer.parseInt(totalSliderStr));
				//根据分片数生成数据库表名后缀
				String tableSuffix = String.format("%03d", tableNo);
				//根据不同表后缀，进行数据转移
				if (stringListMap.containsKey(tableSuffix)) {
					List<Map<String, Object>> mapList = stringListMap.get(tableSuffix);
					mapList.addAll(entry.getValue());
					stringListMap.put(tableSuffix, mapList);
				} else {
					stringListMap.put(tableSuffix, entry.getValue());
				}
			}
			// The column list comes from the first row of the whole batch, so every row is
			// expected to carry the same keys. An empty batch fails here.
			Map<String, Object> entityMap = getWriteByReadSql(context, items);
			// The transaction starts only after grouping and parsing, so no rows reach the
			// database until every table name is known.
			session.beginTransaction();
			for (Map.Entry<String, List<Map<String, Object>>> entry : stringListMap.entrySet()) {
				//执行数据迁移
				session.insert(SelectIntoUtil.createEntity(entry.getValue(), jobConfig, context, entityMap, writeTable.concat("_").concat(entry.getKey()), false));
			}
			session.commit();
		} catch (Exception e) {
			// Any failure rolls back every table's insert and is passed on, so the batch fails.
			session.quietRollback();
			SysExceptionEnum.SQL_ERROR.throwError(e, "分片数据写入");
		} finally {
			// The session is closed on every path, whether it committed or rolled back.
			session.close();
		}
	}

	private Map<String, Object> getWriteByReadSql(BatchContext context, List<Map<String, Object>> items) {
		Map<String, Object> firstRow = items.get(0);
		Map<String, Object> retMap = new HashMap<>();
		firstRow.forEach((k, v) -> {
			retMap.put(k, "#".concat(k));
		});
		return retMap;
	}
}
