/*
 * String constants shared by the job code, grouped into nested interfaces by use. They cover
 * result keys, handler names, config parameter keys, row field names, date types, Y/N flags and
 * external system codes, plus the temp table suffix.
 */
package com.calnotor.job.config;

public interface JobConstant {


    interface TransformKey{
        String Transform = "TransformResult";
        String onReudce=  "onReduceResult";
    }

    interface JobHandleType {
        String BatchJobHandle = "batchJobHandle";
        String BaseJobHandle = "baseJobHandle";
    }


    /**
     * @description job读取服务类定义
     */
    interface JobReadBeanName {
        String TableInput =  "tableInput";
    }
    interface HandleBeanName {
        String DbTableDataCopyHandle = "dbTableDataCopyHandle";
        String DataPullBySlicerOupPut = "dataPullBySlicerOupPut";
        String DbSelectIntoHandle = "dbSelectIntoHandle";
    }
    interface CompleteBeanName {
        String FullDoseOnComplete = "fullDoseOnComplete";
        String SlicerJobOnComplete = "slicerJobOnComplete";
    }
    /**
    * @description 任务初始化服务类定义
    */
    interface InitBeanName {
        String SqlInitHandle = "sqlInitHandle";
        String FullDoseDataInitHandle = "fullDoseDataInitHandle";
        String CreateSliderTableHandle = "createSliderTableHandle";
    }
    /**
     * @description 表字段数据类型
     */
    interface DateType {
        String Time =  "Time";
        String Utc = "Utc";
        /**
         * Undefined is the text "null", not a null reference, so it must be compared with equals.
         */
        String Undefined = "null";
    }

    interface InitParamType {
        String INIT_JOB = "initJob";
        String ON_CHECK_TAG = "onCheckTag";
        String INIT_JOB_DML = "initJobDml";
        String ON_COMPLETE = "onComplete";
        String TRANS_MODE = "trans_mode";
        String Paging = "paging";
        String SlideCount = "slide_count";
        String orderBy = "orderBy";
        String SlicerJobCode = "slicer_job_code";
    }

    /**
     * job确认类型
     */
    interface CustomType {
        /**
         * SOURCE_DATE_TYPE is read from the job's configPara JSON in BatchContext.logTransInfo;
         * when it equals DateType.Time, stat_time is read as unix seconds.
         */
        String DATE_TYPE = "dateType";
        String SOURCE_DATE_TYPE = "sourceDateType";
        String FULL_DOSE ="fullDose";
    }

    /**
     * 同步数据库类型
     */
    interface HandleType{
        /**
         * Values are stored under KernelKey.HANDLE_TYPE.
         */
        String INSERT = "ins";                  //insert into
        String DEL_AND_INSERT ="delAndIns";     //delete +insert
    }

    interface KernelKey{
        String PARALLEL="parallel";
        /**
         * PK_KEY names the row field that BatchContext uses as the row key when the business key
         * column gives no value and the column relation map is not empty.
         */
        String PK_KEY ="ph_key";
        /**
         * STAT_TIME names the row field used as the time source when the configured time column is
         * absent or the source date type is Time.
         */
        String STAT_TIME="stat_time";
        String WRITER_TABLE="writer_table";
        String READ_TABLE="read_table";
        String HANDLE_TYPE = "handleType";


    }

    interface YesOrNo{
        /**
         * on_error_stop is compared with "Y" case-insensitively in BatchContext.failed.
         */
        String YES="Y";
        String NO="N";
    }

    /**
     * @description 与其对接的第三方系统
     */
    interface AccessDomain{
         String MDM="mdm";
         String DICT="dict";
         String CB="cb";

    }

    /**
     * @description 与tempTable Table相关的常量
     */
    public static final String TempTableSuffix="_temp";

}
