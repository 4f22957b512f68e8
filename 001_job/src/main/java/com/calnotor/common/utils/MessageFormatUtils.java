package com.calnotor.common.utils;

import java.text.MessageFormat;

/**
 * {0} 形式的消息格式化
 */
public class MessageFormatUtils {

    public static String format(String pattern, Object... args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }
}
