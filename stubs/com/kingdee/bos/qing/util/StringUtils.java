/* Stand-in for the host analytics library's string utilities: blank check. */
package com.kingdee.bos.qing.util;

public class StringUtils {
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
