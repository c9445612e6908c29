/*
 * Formats durations as hours and minutes in Chinese, and converts between epoch seconds and
 * Calendars with a fixed UTC offset given in seconds.
 */
package com.garmetro.map.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class TimeUtil {
    /**
     * For example, 3725 gives 1 hour 2 minutes (3725/3600=1, 125/60=2); 150 gives 2 minutes; 60 or
     * less, including zero and negative values, gives 1 minute; exactly 3600 gives 1 hour 0
     * minutes.
     */
    public static String getFormattedTime(int timeSec) {
        String formatted = "";
        if (timeSec >= 3600) {
            formatted = (timeSec / 3600) + "小时" + (timeSec % 3600) / 60 + "分钟";
        } else if (timeSec > 60) {
            formatted = (timeSec / 60) + "分钟";
        } else {
            formatted = "1" + "分钟";
        }
        return formatted;
    }

    public static TimeZone getTimezone(int odsec) {
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        // The offset is in seconds and the raw offset in milliseconds, so 28800 becomes
        // 28,800,000, eight hours east.
        timeZone.setRawOffset(odsec * 1000);
        return timeZone;
    }

    public static long getTimestampInSec(Calendar calendar, long sec) {
        // Uses only the raw offset, so daylight saving time is ignored.
        long offset = calendar.getTimeZone().getRawOffset() / 1000;
        long timestamp = calendar.getTime().getTime() / 1000;
        // Computes timestamp - sec + offset, for example 1000 - (3600 - 28800) = 26200.
        return timestamp - (sec - offset);
    }

    public static Calendar getCalendar(long timestamp, long offset) {
        Date date = new Date(timestamp * 1000);
        // The offset is cast to int before being passed on as seconds.
        Calendar calendar = Calendar.getInstance(getTimezone((int) offset));
        calendar.setTime(date);
        return calendar;
    }

}
