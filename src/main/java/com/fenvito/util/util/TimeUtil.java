package com.fenvito.util.util;

import com.fenvito.util.logging.LLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parsing and formatting of times in milliseconds, in the default time zone.
 */
public class TimeUtil {
    private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final String MILLI_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Returns the time in milliseconds that text describes in the SimpleDateFormat pattern, e.g.
     * "2020-05-01 08:30:00" with "yyyy-MM-dd HH:mm:ss", or 0 when text does not match.
     */
    public static long parseTime(String text, String pattern) {
        try {
            // A new SimpleDateFormat each call, since the class is not thread-safe; Locale.US
            // keeps digits and month names fixed on any device language. Text after a matching
            // start is ignored.
            return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
        } catch (ParseException | NullPointerException e) {
            LLog.e("Could not parse time " + text + " as " + pattern);
            return 0;
        }
    }

    public static String formatTime(long millis) {
        return formatTime(millis, TIME_PATTERN, Locale.US);
    }

    public static String formatTime(long millis, String pattern, Locale locale) {
        // Formatted in the device's default time zone, not UTC.
        return new SimpleDateFormat(pattern, locale).format(new Date(millis));
    }

    /**
     * The current time with milliseconds, for log lines.
     */
    public static String formatMilli() {
        return formatTime(System.currentTimeMillis(), MILLI_PATTERN, Locale.US);
    }
}
