/*
 * Constants and enum-based parameter definitions for the job module. JOB_CONFIG lists per-job
 * parameters, each with a key, a description and a default string, and places every one of them
 * under the OTHER namespace. SYS_CONFIG lists system-wide parameters that share the
 * "calnotor.rpt.job" prefix. The interfaces hold plain constants for Y/N flags, job status codes,
 * batch transaction modes and HTTP query types. No state changes after the enum constructors set
 * their fields.
 */
package com.calnotor.job;

import com.calnotor.common.config.SysParameterDefinition;
import com.calnotor.job.config.JobConfigParam;

/**
 * 
 * 配置项定义
 *
 */
public class PropertiesJob {

	public interface YesOrNo {
		String YES = "Y";
		String NO = "N";
	}

	/**
	 * 多层级的配置时配置的一级key
	 *
	 */
	public static enum CONFIG_NAMESPACE {
		/**
		 * The second value is the first-level key under which a multi-level configuration groups
		 * its entries; for example, READ maps to "read_para" and WRITE to "writer_para".
		 */
		SLICE("slice"), READ("read_para"), WRITE("writer_para"), PROCESS("process_para"), OTHER("config_para");

		String key;

		CONFIG_NAMESPACE(String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}


	/**
	 * 作业配置参数描述
	 *
	 */
	public static enum JOB_CONFIG implements JobConfigParam {
		/**
		 * Defaults are strings even for numbers, such as "50000" for read_size, and flags use the
		 * YesOrNo values "Y" and "N".
		 */
		read_size("read_size","读数据条数","50000"),
		db_support_tx("db_support_tx","写入的数据库是否支持事务","Y"),
		optimize_partition("optimize_partition","数据优化指定分区",""),
		optimize("optimize","是否执行数据优化,ClickHouse 需要设置为Y","Y"),
		on_error_stop("on_error_stop","遇到错误终止","Y"),
		slice_parallel("slice_parallel","分片执行时，是否并行执行","N"),
		slice_obj("slice_obj","分片处理对象名称","")
		;

		String key;
		String desc;
		String defaultVals;

		private JOB_CONFIG(String key, String desc, String defaultVals) {
			this.key = key;
			this.desc = desc;
			this.defaultVals = defaultVals;
		}

		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getDesc() {
			return desc;
		}



		/**
		 * Job parameters carry no key prefix, unlike SYS_CONFIG, which prefixes its keys with
		 * "calnotor.rpt.job".
		 */
		public String getPreParaStr() {
			return  "";
		}
		@Override
		public String getDefaultVal() {
			return defaultVals;
		}

		@Override
		public CONFIG_NAMESPACE namespace() {
			// Every job parameter reports OTHER, so all of them sit under the "config_para" key.
			return CONFIG_NAMESPACE.OTHER;
		}
	}

	public static enum SYS_CONFIG implements SysParameterDefinition {
		ocm_mdm_need_joint_corp("need_joint_corp","主数据接入需要拼接经营公司前缀主数据类型","mf,mkt,cat,brand"),
		default_trans_manage("trans_manage","默认批量事物保存的数据源","dbTransManage"),
		default_trans_db("trans_db","默认批量事物保存的数据源","ompconfig"),
		default_trans_table("trans_table","默认批量事物保存的表","jobtranslog"),
		/**
		 * The default is built from the trans_mode constant rather than typed in, so it becomes
		 * "0" (single_ins_update) and follows that constant if it changes.
		 */
		default_trans_mode("trans_mode","默认批量事物保存的数据源",String.valueOf(trans_mode.single_ins_update)),
		log_level("log_level","日志级别 debug/info","debug"),
		save_capacity("save_capacity","批量保存数据时,缓冲批次数量","40"),
		batch_num("batch_num","批量保存数据时,每次保存的数据条数","40000"),

		/**
		 * Thread pool sizing: the queue default is 150, the maximum pool 40 and the core pool 20,
		 * all kept as strings.
		 */
		thread_blocking_queue("thread_blocking_queue","线程池队列数","150"),
		thread_max_poolSize("thread_max_poolSize","最大线程数","40"),
		thread_core_poolSize("thread_core_poolSize","最大核心线程数","20"),
		default_config_db("config_db","默认数据库","ompconfig"),
		config_db("config_db","配置表的数据源","ompconfig");
		;
		String key;
		String desc;
		String defaultVals;

		private SYS_CONFIG(String key,String desc,String defaultVals) {
			this.key = key;
			this.desc = desc;
			this.defaultVals = defaultVals;
		}
		@Override
		public String getKey() {
			return key;
		}

		@Override
		public String getDesc() {
			return desc;
		}

		public String getPreParaStr() {
			return  "calnotor.rpt.job";
		}

		@Override
		public String getDefaultVal() {
			return defaultVals;
		}
	}

	/**
	 * job 状态值定义
	 *
	 */
	public interface JOB_STATUS {
		/**
		 * Status codes have gaps rather than running consecutively (9, 10, 20, 25 and so on), so a
		 * new status must take a number not already used here.
		 */
		int initial = 0; // 重置
		int starting = 1; // 启动中
		int started = 9; // 已启动, 完成了初始化还没有执行
		int inputting = 10; // 正在从数据源提取数据
		int input_success = 20; // 数据输入完成
		int input_failed = 25; // 数据提取失败
		int input_complete = 30; // 输入完成
		int output_failed = 40; // 输出失败
		int running = 50; // 正在处理数据
		int complete = 99; // 业务处理完成
		int success = 100; // 已结束
		int failed = 101; // 执行失败
		int exception = 102; // 执行异常
		int retry = 103; // 已重试
	}

	/**
	 * 作业批量事务模式定义
	 */
	public interface trans_mode {
		/**
		 * The modes are int codes; SYS_CONFIG.default_trans_mode stores mode 0 as its default
		 * string.
		 */
		int single_ins_update = 0; //单笔的插入和更新的批量，autocommit 无需事物提交
		int single_post_ins = 1; //单笔的 postIns，无需事务提交
		int consistency = 2; //全局一致性操作
		int only_op_log = 98;
		int no_transitional = 99; //无事物提交
	}

	/**
	 * http 请求方式
	 *
	 */
	public interface OCM_HTTP_QUERY_TYPE {
		public static final String MDM = "MDM_LEVEL";
		public static final String DICT = "DICT";
	}
	
	/**
	 * http结果转换扩展字段定义
	 *
	 */
	public interface ext_config_col {
	}

}
