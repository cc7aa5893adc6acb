/* Stand-in for the HR library's date helpers: formats and parses dates with a pattern. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }
}
