/* Stand-in for the host platform's string utilities: null-safe string checks (blank tests accept any object). */
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String[] split(String s, String separators) {
        return org.apache.commons.lang3.StringUtils.split(s, separators);
    }

    public static String substringBeforeLast(String s, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBeforeLast(s, separator);
    }
}
