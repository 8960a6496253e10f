/*
 * Computes a file's MD5 by streaming it in 8 KB chunks into a MessageDigest, then turns the
 * 16-byte digest into 32 lowercase hex characters using a lookup table. Any failure is logged and
 * reported as null.
 */
package com.pririto.trans.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5FileUtil {
    /**
     * Index n gives the hex digit for the nibble value n, from 0 to 15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * MD5 of the file's bytes as lowercase hex, or null when the file cannot be read.
     */
    public static String getFileMD5String(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            byte[] md5 = digest.digest();
            char[] chars = new char[md5.length * 2];
            for (int i = 0; i < md5.length; i++) {
                // Shifting a signed byte extends its sign, so the 0x0f mask keeps only the high
                // nibble; for the byte 0xA7 (-89), -89 >> 4 is -6, and -6 & 0x0f is 10, which
                // gives 'a'.
                chars[i * 2] = HEX[(md5[i] >> 4) & 0x0f];
                chars[i * 2 + 1] = HEX[md5[i] & 0x0f];
            }
            return new String(chars);
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }
}
