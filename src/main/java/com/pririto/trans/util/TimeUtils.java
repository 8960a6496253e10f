/*
 * Date helpers that work in the default time zone and locale calendar. One tests whether a
 * timestamp falls on today's date, and the others format the current time.
 */
package com.pririto.trans.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * True when the time lies on today's calendar date (local time zone).
     */
    public static boolean isToday(long millis) {
        Calendar now = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(millis);
        // Both the year and the day of year are compared, because the day of year alone would
        // match the same date in another year.
        return now.get(Calendar.YEAR) == time.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The caller supplies the format, so any shared DateFormat must not be used from two threads
     * at once.
     */
    public static String getNowString(DateFormat format) {
        return format.format(new Date());
    }

    /**
     * Now to the millisecond, for log lines, e.g. 2024-05-01 08:30:15.123.
     */
    public static String getNowStringM() {
        // A new SimpleDateFormat is built on each call, so concurrent callers share no format
        // state, and Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
