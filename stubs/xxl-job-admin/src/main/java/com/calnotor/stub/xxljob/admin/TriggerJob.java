/*
 * Stand-in for the XXL-JOB admin (the scheduler, which no registry serves). It does the admin's
 * part of one run and no more: it sends one trigger to an executor through xxl-job-core's own
 * client, reads that run's log until the end line, prints it, and exits 0 only when the run
 * returned code 200.
 */
package com.calnotor.stub.xxljob.admin;

import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.LogResult;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TriggerJob {

    static final String END_LINE = "xxl-job job execute end";
    static final Pattern RETURN_CODE = Pattern.compile("ReturnT \\[code=(\\d+)");

    /**
     * usage: TriggerJob host:port handler param [broadcastIndex broadcastTotal]; the access token
     * comes from -Dxxl.job.accessToken.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: TriggerJob host:port handler param [broadcastIndex broadcastTotal]");
            System.exit(2);
        }
        int index = args.length > 4 ? Integer.parseInt(args[3]) : 0;
        int total = args.length > 4 ? Integer.parseInt(args[4]) : 1;
        String log = trigger(args[0], System.getProperty("xxl.job.accessToken"), args[1], args[2], index, total);
        System.out.println(log);
        System.exit(returnCode(log) == 200 ? 0 : 1);
    }

    /**
     * Sends the trigger and returns the run's whole log once its end line is there.
     */
    public static String trigger(String address, String accessToken, String handler, String param,
                                 int broadcastIndex, int broadcastTotal) throws Exception {
        XxlRpcReferenceBean reference = new XxlRpcReferenceBean();
        reference.setClient(NettyHttpClient.class);
        reference.setSerializer(HessianSerializer.class);
        reference.setCallType(CallType.SYNC);
        reference.setLoadBalance(LoadBalance.ROUND);
        reference.setIface(ExecutorBiz.class);
        reference.setTimeout(10000);
        reference.setAddress(address);
        reference.setAccessToken(accessToken);
        ExecutorBiz executorBiz = (ExecutorBiz) reference.getObject();

        TriggerParam triggerParam = new TriggerParam();
        // The job id is always 1 here, unlike the admin, which sends the id of the stored job.
        triggerParam.setJobId(1);
        triggerParam.setExecutorHandler(handler);
        triggerParam.setExecutorParams(param);
        triggerParam.setExecutorBlockStrategy("SERIAL_EXECUTION");
        triggerParam.setGlueType("BEAN");
        triggerParam.setLogId(System.currentTimeMillis());
        triggerParam.setLogDateTime(triggerParam.getLogId());
        triggerParam.setBroadcastIndex(broadcastIndex);
        triggerParam.setBroadcastTotal(broadcastTotal);

        ReturnT<String> accepted = executorBiz.run(triggerParam);
        if (accepted.getCode() != ReturnT.SUCCESS_CODE) {
            return "trigger refused: " + accepted.getMsg();
        }

        StringBuilder log = new StringBuilder();
        int fromLine = 1;
        long deadline = System.currentTimeMillis() + 10 * 60 * 1000L;
        while (log.indexOf(END_LINE) < 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            ReturnT<LogResult> part = executorBiz.log(triggerParam.getLogDateTime(), triggerParam.getLogId(), fromLine);
            LogResult result = part.getContent();
            if (result != null && result.getLogContent() != null && result.getToLineNum() >= fromLine) {
                log.append(result.getLogContent());
                fromLine = result.getToLineNum() + 1;
            }
        }
        return log.toString();
    }

    /**
     * The code of the run's ReturnT in its end line, or -1 when the log has none.
     */
    public static int returnCode(String log) {
        int end = log.indexOf(END_LINE);
        Matcher matcher = RETURN_CODE.matcher(end < 0 ? "" : log.substring(end));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }
}
