/*
 * Runs the standard handler by passing the raw parameter and the current shard position to the
 * injected job executor, then converting its business result into an XXL-JOB return value. The
 * shard position comes from XXL-JOB's sharding context when one is set.
 */
package com.calnotor.job.adapter.xxljob.component;

import com.calnotor.job.config.JobConfigSrv;
import com.calnotor.job.model.ReturnBiz;
import com.calnotor.job.model.ShardingInfo;
import com.calnotor.job.spi.JobExecutor;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;
import com.xxl.job.core.util.ShardingUtil;

@JobHandler(value = "standardJobHandler")
public class XXLStandardJob extends IJobHandler {

    public JobExecutor executor;
    public JobConfigSrv configSrv;

    public XXLStandardJob(JobExecutor executor,
                          JobConfigSrv configSrv) {
        this.executor = executor;
        this.configSrv = configSrv;
    }

    @Override
    public ReturnT<String> execute(String param) throws Exception {
        // Reads the sharding values XXL-JOB recorded for the current execution; null means none
        // were recorded.
        ShardingUtil.ShardingVO shardingVO = ShardingUtil.getShardingVo();
        ShardingInfo info = null;
        // Without a sharding context the job runs as the only shard, index 0 of 1.
        if(shardingVO == null) {
            info = new ShardingInfo(0, 1);
        } else {
            // Index and total come straight from XXL-JOB, whose index starts at 0.
            info = new ShardingInfo(shardingVO.getIndex(), shardingVO.getTotal());
        }
        // The parameter string reaches the executor exactly as XXL-JOB supplied it.
        ReturnBiz<String> rtn = executor.execute(param, info);
        return wrapperReturn(rtn);
    }

    /**
     * Copies only the code and the content's string form; a null content is left unset.
     */
    public ReturnT<String> wrapperReturn(ReturnBiz<String> rtn) {
        ReturnT<String> xxlRtn = new ReturnT<>();
        xxlRtn.setCode(rtn.getCode());
        if(rtn.getContent() != null) {
            xxlRtn.setContent(rtn.getContent().toString());
        }
        return xxlRtn;
    }
}
