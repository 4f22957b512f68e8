/*
 * Holds functions keyed by a name. Its one constant, SYS_DATE, maps the name SYSDATE to a function
 * that ignores its argument and returns the current time.
 */
package com.calnotor.job.utils;

import java.util.Date;
import java.util.function.Function;

public class FunctionUtil {


    public enum MYSQL_FUNCTION {
        SYS_DATE("SYSDATE", cond -> new Date())
        ;
        String functionName;
        Function<String,Object> function;
        MYSQL_FUNCTION(String name, Function<String,Object> function) {
            this.functionName = name;
            this.function = function;
        }

    }

}
