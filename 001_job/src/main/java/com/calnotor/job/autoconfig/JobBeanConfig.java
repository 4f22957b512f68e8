/*
 * Spring configuration that registers the job module's default components as named beans. These
 * are the executors, job handles, the batch transaction manager, the init and completion handlers,
 * and the config service and store; nested configuration classes add the slice, transform, input,
 * output and completion implementations. Many beans carry @ConditionalOnMissingBean on their bean
 * name, so an application can replace one by defining a bean of the same name; the others register
 * unconditionally. Beans that wrap another executor take the "baseExecutor" bean by qualifier, and
 * JobConfigSrv is built on whichever JobConfigStore bean is present.
 */
package com.calnotor.job.autoconfig;

import com.calnotor.job.component.BaseExecutor;
import com.calnotor.job.component.BaseRetryExecutor;
import com.calnotor.job.component.BaseSliceExecutor;
import com.calnotor.job.component.BaseSlicerJobBaseExecutor;
import com.calnotor.job.component.DbBatchTransManage;
import com.calnotor.job.component.handle.BaseJobHandle;
import com.calnotor.job.component.handle.BatchJobHandle;
import com.calnotor.job.component.handle.complete.ClickhouseOptimize;
import com.calnotor.job.component.handle.complete.FullDoseOnComplete;
import com.calnotor.job.component.handle.complete.SlicerJobOnComplete;
import com.calnotor.job.component.handle.complete.SqlOnComplete;
import com.calnotor.job.component.handle.init.CreateSliderTableHandle;
import com.calnotor.job.component.handle.init.FullDoseDataInitHandle;
import com.calnotor.job.component.handle.init.SqlInitHandle;
import com.calnotor.job.component.handle.input.HttpInput;
import com.calnotor.job.component.handle.input.OcmDictHttpInput;
import com.calnotor.job.component.handle.input.OcmMdmPageHttpInput;
import com.calnotor.job.component.handle.input.PageHttpInput;
import com.calnotor.job.component.handle.input.TableInput;
import com.calnotor.job.component.handle.input.sqlInput;
import com.calnotor.job.component.handle.output.BizDictSave;
import com.calnotor.job.component.handle.output.ClickHouseExecSqlOutput;
import com.calnotor.job.component.handle.output.ClickHouseTableInsertOutPut;
import com.calnotor.job.component.handle.output.DataPullBySlicerOupPut;
import com.calnotor.job.component.handle.output.DbTableDataCopyOutPut;
import com.calnotor.job.component.handle.output.DelByGroupAndInsOutPut;
import com.calnotor.job.component.handle.output.ExecNextJobOutput;
import com.calnotor.job.component.handle.output.ExecSqlOutput;
import com.calnotor.job.component.handle.output.HttpBatchOutput;
import com.calnotor.job.component.handle.output.MaoKuDataPushOutPut;
import com.calnotor.job.component.handle.output.MdmLevelSave;
import com.calnotor.job.component.handle.output.TestOutput;
import com.calnotor.job.component.handle.slice.DataListSlice;
import com.calnotor.job.component.handle.slice.DateRangeSlice;
import com.calnotor.job.component.handle.slice.NumRangeSlice;
import com.calnotor.job.component.handle.transform.CastAsBizDict;
import com.calnotor.job.component.handle.transform.CastAsMdmLevel;
import com.calnotor.job.component.handle.transform.TierDataTransform;
import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.config.JobConfigStore;
import com.calnotor.job.config.JobConfigStoreImpl;
import com.calnotor.job.spi.BatchTransManage;
import com.calnotor.job.spi.Input;
import com.calnotor.job.spi.JobComplete;
import com.calnotor.job.spi.JobExecutor;
import com.calnotor.job.spi.JobHandle;
import com.calnotor.job.spi.JobSlice;
import com.calnotor.job.spi.Output;
import com.calnotor.job.spi.RetryExecutor;
import com.calnotor.job.spi.SlicerJobExecutor;
import com.calnotor.job.spi.Transform;
import com.calnotor.job.utils.http.BaseHttpResultConvert;
import com.calnotor.job.utils.http.HttpResultConvert;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SqlOnComplete.class)
public class JobBeanConfig {

    /**
     * The name-based condition only sees beans registered before this class is processed, so an
     * application bean named "baseExecutor" must be registered first to take this one's place.
     */
    @Bean(value = "baseExecutor")
    @ConditionalOnMissingBean(name = "baseExecutor")
    public JobExecutor BaseExecutor(JobConfigSrv jobConfigSrv) {
        return new BaseExecutor(jobConfigSrv);
    }

    /**
     * This is a second JobExecutor bean, which is why the beans below that need an executor name
     * "baseExecutor" by qualifier instead of relying on type.
     */
    @Bean(value = "baseSliceExecutor")
    @ConditionalOnMissingBean(name = "baseSliceExecutor")
    public JobExecutor BaseSliceExecutor(JobConfigSrv jobConfigSrv) {
        return new BaseSliceExecutor(jobConfigSrv);
    }

    /**
     * testOutput is a top-level Output bean, outside OutputDef, and a bean of the same name
     * replaces it.
     */
    @Bean(value = "testOutput")
    @ConditionalOnMissingBean(name = "testOutput")
    public Output TestOutput() {
        return new TestOutput();
    }

    /**
     * Wraps the baseExecutor bean; without the qualifier, injection by type would meet at least
     * two JobExecutor candidates defined here and fail unless one of them were marked primary.
     */
    @Bean(value = "baseRetryExecutor")
    @ConditionalOnMissingBean(name = "baseRetryExecutor")
    public RetryExecutor BaseRetryExecutor(@Qualifier("baseExecutor") JobExecutor executor, JobConfigSrv jobConfigSrv) {
        return new BaseRetryExecutor(executor, jobConfigSrv);
    }

    /**
     * Also wraps baseExecutor, not baseSliceExecutor, together with the shared config service.
     */
    @Bean(value = "baseSlicerJobBaseExecutor")
    @ConditionalOnMissingBean(name = "baseSlicerJobBaseExecutor")
    public SlicerJobExecutor BaseSlicerJobBaseExecutor(@Qualifier("baseExecutor") JobExecutor executor, JobConfigSrv jobConfigSrv) {
        return new BaseSlicerJobBaseExecutor(executor, jobConfigSrv);
    }

    /**
     * Two JobHandle beans exist, batchJobHandle and baseJobHandle, so anything that consumes one
     * must select it by name.
     */
    @Bean(value = "batchJobHandle")
    @ConditionalOnMissingBean(name = "batchJobHandle")
    public JobHandle JobHandle() {
        return new BatchJobHandle();
    }

    @Bean(value = "baseJobHandle")
    @ConditionalOnMissingBean(name = "baseJobHandle")
    public JobHandle BaseJobHandle() {
        return new BaseJobHandle();
    }

    /**
     * The bean name "dbTransManage" matches the default of SYS_CONFIG.default_trans_manage in
     * PropertiesJob.
     */
    @Bean(value = "dbTransManage")
    @ConditionalOnMissingBean(name = "dbTransManage")
    public BatchTransManage DbTransManage() {
        return new DbBatchTransManage();
    }

    /**
     * The init and completion handlers below are declared with their concrete classes rather than
     * an SPI interface, so each can be injected by class.
     */
    @Bean(value = "sqlInitHandle")
    @ConditionalOnMissingBean(name = "sqlInitHandle")
    public SqlInitHandle sqlInitHandle() {
        return new SqlInitHandle();
    }

    @Bean(value = "fullDoseDataInitHandle")
    @ConditionalOnMissingBean(name = "fullDoseDataInitHandle")
    public FullDoseDataInitHandle fullDoseDataInitHandle() {
        return new FullDoseDataInitHandle();
    }

    @Bean(value = "createSliderTableHandle")
    @ConditionalOnMissingBean(name = "createSliderTableHandle")
    public CreateSliderTableHandle createSliderTableHandle() {
        return new CreateSliderTableHandle();
    }

    @Bean(value = "fullDoseOnComplete")
    @ConditionalOnMissingBean(name = "fullDoseOnComplete")
    public FullDoseOnComplete fullDoseOnComplete() {
        return new FullDoseOnComplete();
    }

    @Bean(value = "slicerJobOnComplete")
    @ConditionalOnMissingBean(name = "slicerJobOnComplete")
    public SlicerJobOnComplete slicerJobOnComplete() {
        return new SlicerJobOnComplete();
    }

    /**
     * The condition is on the type, not a name, so any other JobConfigSrv bean suppresses this
     * one; it is built on the JobConfigStore bean, which is JobConfigStoreImpl unless the
     * application provides its own store.
     */
    @Bean
    @ConditionalOnMissingBean(JobConfigSrv.class)
    public JobConfigSrv JobConfigSrv(JobConfigStore store) {
        return new JobConfigSrv(store);
    }

    /**
     * Provides JobConfigStoreImpl only when no other JobConfigStore bean exists, so replacing the
     * store changes what is handed to JobConfigSrv without touching this class.
     */
    @Bean
    @ConditionalOnMissingBean(JobConfigStore.class)
    public JobConfigStore JobConfigStore() {
        return new JobConfigStoreImpl();
    }

    /**
     * There is no condition, so this converter is always registered under
     * "defaultHttpResultConvert".
     */
    @Bean(value = "defaultHttpResultConvert")
    public HttpResultConvert BaseHttpResultConvert() {
        return new BaseHttpResultConvert();
    }

    /**
     * None of the slice beans has a condition, so each is always registered and the same-name
     * override used elsewhere does not apply to them.
     */
    @Configuration
    public static class SliceDef {

        @Bean(value = "numRangeSlice")
        public JobSlice NumRangeSlice() {
            return new NumRangeSlice();
        }

        @Bean(value = "dateRangeSlice")
        public JobSlice DateRangeSlice() {
            return new DateRangeSlice();
        }

        @Bean(value = "dataListSlice")
        public JobSlice DataListSlice() {
            return new DataListSlice();
        }
    }


    @Configuration
    public static class TransformDef {

        @Bean(value = "castAsMdmLevel")
        public Transform CastAsMdmLevel() {
            return new CastAsMdmLevel();
        }

        @Bean(value = "castAsBizDict")
        public Transform CastAsBizDict() {
            return new CastAsBizDict();
        }

        /**
         * Declared with its concrete type rather than Transform, so it can also be injected as
         * TierDataTransform.
         */
        @Bean(value = "tierDataTransform")
        public TierDataTransform TierDataTransform() {
            return new TierDataTransform();
        }
    }

    @Configuration
    public static class InputDef {

        /**
         * The bean is named "sqlInput" while its factory method is DbSqlInput; the condition and
         * any lookup use the bean name.
         */
        @Bean(value = "sqlInput")
        @ConditionalOnMissingBean(name = "sqlInput")
        public Input DbSqlInput() {
            return new sqlInput();
        }

        @Bean(value = "tableInput")
        @ConditionalOnMissingBean(name = "tableInput")
        public Input TableInput() {
            return new TableInput();
        }

        @Bean(value = "httpInput")
        @ConditionalOnMissingBean(name = "httpInput")
        public Input HttpInput() {
            return new HttpInput();
        }

        @Bean(value = "pageHttpInput")
        @ConditionalOnMissingBean(name = "pageHttpInput")
        public Input PageHttpInput() {
            return new PageHttpInput();
        }
        /**
         * Unlike the other inputs, ocmMdm and ocmDict are registered without a condition.
         */
        @Bean(value = "ocmMdm")
        public Input OcmMdmPageHttpInput() {
            return new OcmMdmPageHttpInput();
        }
        @Bean(value = "ocmDict")
        public Input OcmDictHttpInput() {
            return new OcmDictHttpInput();
        }
    }

    @Configuration
    public static class OutputDef {

        @Bean(value = "httpBatchOutput")
        @ConditionalOnMissingBean(name = "httpBatchOutput")
        public Output HttpBatchOutput() {
            return new HttpBatchOutput();
        }

        @Bean(value = "maoKuDataPushOutHandle")
        @ConditionalOnMissingBean(name = "maoKuDataPushOutHandle")
        public Output MaoKuDataPushOutHandle() {
            return new MaoKuDataPushOutPut();
        }

        @Bean(value = "dbTableDataCopyHandle")
        @ConditionalOnMissingBean(name = "dbTableDataCopyHandle")
        public Output DbTableDataCopyHandle() {
            return new DbTableDataCopyOutPut();
        }

        @Bean(value = "delByGroupAndInsOutPut")
        @ConditionalOnMissingBean(name = "delByGroupAndInsOutPut")
        public Output DelByGroupAndInsOutPut() {
            return new DelByGroupAndInsOutPut();
        }

        /**
         * Receives baseExecutor and the config service, the same pair given to the retry and
         * slicer executors.
         */
        @Bean(value = "execNextJobOutput")
        @ConditionalOnMissingBean(name = "execNextJobOutput")
        public Output ExecNextJobOutput(@Qualifier("baseExecutor") JobExecutor executor, JobConfigSrv jobConfigSrv) {
            return new ExecNextJobOutput(executor, jobConfigSrv);
        }

        @Bean(value = "dataPullBySlicerOupPut")
        @ConditionalOnMissingBean(name = "dataPullBySlicerOupPut")
        public Output DataPullBySlicerOupPut() {
            return new DataPullBySlicerOupPut();
        }

        @Bean(value = "execSql")
        @ConditionalOnMissingBean(name = "execSql")
        public Output ExecSqlOutput() {
            return new ExecSqlOutput();
        }


        /**
         * Both ClickHouse outputs are registered unconditionally.
         */
        @Bean(value = "clickHouseExecSql")
        public Output ClickHouseExecSql() {
            return new ClickHouseExecSqlOutput();
        }

        @Bean(value = "clickHouseTableInsert")
        public Output ClickHouseTableInsertOutPut() {
            return new ClickHouseTableInsertOutPut();
        }

        /**
         * A second, separate ExecSqlOutput instance, registered under the name
         * "dbSelectIntoHandle" in addition to "execSql".
         */
        @Bean(value = "dbSelectIntoHandle")
        @ConditionalOnMissingBean(name = "dbSelectIntoHandle")
        public Output DbSelectIntoJob() {
            return new ExecSqlOutput();
        }

        @Bean(value = "bizDictSave")
        @ConditionalOnMissingBean(name = "bizDictSave")
        public Output BizDictSave() {
            return new BizDictSave();
        }

        @Bean(value = "mdmLevelSave")
        @ConditionalOnMissingBean(name = "mdmLevelSave")
        public Output MdmLevelSave() {
            return new MdmLevelSave();
        }
    }

    @Configuration
    public static class CompleteDef {

        /**
         * The only bean in CompleteDef, registered without a condition; the other completion
         * handlers are declared in the outer class or imported.
         */
        @Bean(value = "clickhouseOptimize")
        public JobComplete ClickhouseOptimize() {
            return new ClickhouseOptimize();
        }
    }
}
