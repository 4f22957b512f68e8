/*
 * Formats a message with indexed {0} placeholders through MessageFormat or sequential {}
 * placeholders through Hutool, and returns the pattern unchanged when there are no arguments.
 */
package com.calnotor.common.utils;

import cn.hutool.core.util.StrUtil;

import java.text.MessageFormat;

/**
 * {0} 或 {} 形式的消息格式化
 */
public class MessageFormatUtils {

    public static String format(String pattern, Object... args) {
        if (args == null || args.length == 0) {
            return pattern;
        }
        // {} 形式按顺序填充
        if (pattern.contains("{}")) {
            return StrUtil.format(pattern, args);
        }
        return MessageFormat.format(pattern, args);
    }
}
