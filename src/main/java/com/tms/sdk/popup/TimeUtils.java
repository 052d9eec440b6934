/*
 * Formats the current moment as digit-only strings and compares days and times of day, all in the
 * device's default time zone. Each call makes a new SimpleDateFormat, because that class is not
 * thread-safe.
 */
package com.tms.sdk.popup;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    private static String now(String pattern) {
        // Locale.US keeps ASCII digits whatever the device locale is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static String getDate() {
        return now("yyyyMMdd");
    }

    public static String getToday() {
        return now("yyyyMMdd");
    }

    public static String getTime() {
        return now("HHmmss");
    }

    public static String getWorkday() {
        return now("yyyyMMddHHmmss");
    }

    public static String getCurrentTime() {
        return now("yyyyMMddHHmmss");
    }

    private static Date day(String yyyyMMdd) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects impossible days, such as month 13, instead of rolling them
        // over, and throws ParseException.
        f.setLenient(false);
        return f.parse(yyyyMMdd);
    }

    /** True when day a is before day b (both yyyyMMdd); throws when either is not a date. */
    public static boolean isBeforeDay(String a, String b) throws ParseException {
        return day(a).before(day(b));
    }

    public static boolean isDifferentDay(String a, String b) throws ParseException {
        return !day(a).equals(day(b));
    }

    /** Time-of-day window start..end, which may run over midnight (e.g. 22:00 to 07:00). */
    public static boolean isBetween(Date start, Date end, Date current) {
        int s = minutes(start), e = minutes(end), c = minutes(current);
        if (s <= e) {
            // Start is inclusive and end exclusive, so equal bounds give an empty window.
            return s <= c && c < e;
        }
        // For a window that crosses midnight, 22:00 to 07:00 gives s=1320 and e=420. Then 23:30
        // (1410) and 06:00 (360) fall inside, and 12:00 (720) does not.
        return c >= s || c < e;
    }

    private static int minutes(Date d) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(d);
        // Counts only hours and minutes; the date and the seconds are ignored.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    }
}
