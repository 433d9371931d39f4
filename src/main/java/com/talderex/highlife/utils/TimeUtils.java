/*
 * Turns the server's timestamp strings and epoch-millisecond values into short display text and
 * time gaps. Every public method that takes a string passes it through parse, which builds a fresh
 * SimpleDateFormat per call and returns null for null or unparsable text. Callers then either echo
 * the input back unchanged or, in getTimeInterval, return Long.MAX_VALUE. No state is shared
 * between calls apart from the constant pattern and durations, so the methods can be called in any
 * order.
 */
package com.talderex.highlife.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the server's "yyyy-MM-dd HH:mm:ss" timestamps (local time) and epoch-ms times for
 * display. Text that does not parse is shown as it is.
 */
public class TimeUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Durations are in milliseconds, and the L suffix makes the products long, so 30 * DAY in
     * getTime (2,592,000,000) does not overflow an int.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Display date of a timestamp: "HH:mm" today, "MM-dd HH:mm" earlier this year, "yyyy-MM-dd"
     * before that. Null gives "".
     */
    public static String toTimeString(String time) {
        Date date = parse(time);
        if (date == null) {
            return time == null ? "" : time;
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        // Year is compared first because DAY_OF_YEAR alone would treat the same day of another
        // year as today. For example, Jan 5 of last year has day number 5, just as Jan 5 of this
        // year does, yet it gets "yyyy-MM-dd".
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy-MM-dd";
        } else if (now.get(Calendar.DAY_OF_YEAR) != then.get(Calendar.DAY_OF_YEAR)) {
            pattern = "MM-dd HH:mm";
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * How long ago timeMillis (epoch ms) was: "刚刚" under a minute, then minutes, hours and days
     * ago, and the date from 30 days on.
     */
    public static String getTime(long timeMillis) {
        // A time in the future makes ago negative, which is below MINUTE and so shows as 刚刚.
        long ago = System.currentTimeMillis() - timeMillis;
        if (ago < MINUTE) {
            return "刚刚";
        } else if (ago < HOUR) {
            // Integer division rounds down, so 119 seconds ago is 119000 / 60000 = 1, giving 1分钟前.
            return (ago / MINUTE) + "分钟前";
        } else if (ago < DAY) {
            return (ago / HOUR) + "小时前";
        } else if (ago < 30 * DAY) {
            // 29 days 23 hours ago still reads 29天前; from 30 * DAY on, the line below shows the
            // date instead.
            return (ago / DAY) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }

    /**
     * later minus earlier, in ms. Long.MAX_VALUE when either does not parse, so it counts as a
     * long gap.
     */
    public static long getTimeInterval(String later, String earlier) {
        Date laterDate = parse(later);
        Date earlierDate = parse(earlier);
        if (laterDate == null || earlierDate == null) {
            return Long.MAX_VALUE;
        }
        // The difference is signed: if earlier is really after later, the result is negative.
        return laterDate.getTime() - earlierDate.getTime();
    }

    /**
     * The "yyyy-MM-dd" part of a timestamp.
     */
    public static String getYMD(String time) {
        return format(time, "yyyy-MM-dd");
    }

    /**
     * The "HH:mm:ss" part of a timestamp.
     */
    public static String getHMS(String time) {
        return format(time, "HH:mm:ss");
    }

    private static String format(String time, String pattern) {
        Date date = parse(time);
        if (date == null) {
            return time == null ? "" : time;
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call makes its own; callers run on several
     * threads.
     */
    private static Date parse(String time) {
        if (time == null) {
            return null;
        }
        try {
            // Default leniency applies, and DateFormat.parse(String) reads from the start without
            // requiring the whole text to match, so characters after the seconds are ignored.
            return new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }
}
