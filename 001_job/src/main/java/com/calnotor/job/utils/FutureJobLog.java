/*
 * Sends job log messages to the SLF4J logger. When the Spring context holds a bean named
 * jobLogHandle, the same pattern and arguments also go to that JobLogHandleAdapter.
 */
package com.calnotor.job.utils;

import cn.hutool.extra.spring.SpringUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureJobLog {
    final static Logger logger = LoggerFactory.getLogger(FutureJobLog.class);

    static String logHandleName = "jobLogHandle";
    public  static void log(String appendLogPattern, Object ... appendLogArguments){
        logger.info(appendLogPattern, appendLogArguments);
        if(SpringUtil.getApplicationContext().containsBean(logHandleName)){
            JobLogHandleAdapter log = SpringUtil.getBean(logHandleName,JobLogHandleAdapter.class);
            if(log != null){
                log.log(appendLogPattern,appendLogArguments);
            }
        }
    }
    /**
     * info, error and debug all delegate to log, so every message is written at SLF4J info level
     * whichever method is called.
     */
    public  static void info(String appendLogPattern, Object ... appendLogArguments){
        log(appendLogPattern,appendLogArguments);
    }
    public  static void error(String appendLogPattern, Object ... appendLogArguments){
        log(appendLogPattern,appendLogArguments);
    }
    public  static void debug(String appendLogPattern, Object ... appendLogArguments){
        log(appendLogPattern,appendLogArguments);
    }
}
