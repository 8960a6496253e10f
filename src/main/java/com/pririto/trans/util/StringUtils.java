/*
 * Two string checks: one tests whether a whole string is an 11-digit number starting with 1 and
 * then 3 to 9, and one maps null to an empty string.
 */
package com.pririto.trans.util;

public class StringUtils {

    /**
     * Mainland mobile number: 11 digits, 1 then 3-9.
     */
    public static boolean isMobileNO(String mobile) {
        // String.matches must match the whole string, so "13800138000" passes while "12800138000"
        // and "138001380001" fail.
        return mobile != null && mobile.matches("1[3-9]\\d{9}");
    }

    /**
     * null becomes "".
     */
    public static String convert(String str) {
        return str == null ? "" : str;
    }
}
