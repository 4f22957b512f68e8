package com.calnotor.job.utils;

import java.util.Date;
import java.util.function.Function;

public class FunctionUtil {


    public enum MYSQL_FUNCTION {
        SYS_DATE("SYSDATE", cond -> new Date())
        ;
        String dateName;
        Function<String,Object> function;
        MYSQL_FUNCTION(String name, Function<String,Object> function) {
            this.dateName = name;
            this.function = function;
        }

    }

}
