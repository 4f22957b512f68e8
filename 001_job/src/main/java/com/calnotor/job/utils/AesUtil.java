/*
 * Encrypts text with AES in CBC mode using the UTF-8 bytes of key and iv. The key must be 16, 24
 * or 32 bytes, and the iv 16 bytes.
 */
package com.calnotor.job.utils;

import cn.hutool.core.util.CharsetUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

/**
 * AES/CBC/PKCS5Padding 加密，结果为Base64
 */
public class AesUtil {

    public static String encrypt(String content, String iv, String key) {
        AES aes = new AES(Mode.CBC, Padding.PKCS5Padding, key.getBytes(CharsetUtil.CHARSET_UTF_8), iv.getBytes(CharsetUtil.CHARSET_UTF_8));
        return aes.encryptBase64(content, CharsetUtil.CHARSET_UTF_8);
    }
}
