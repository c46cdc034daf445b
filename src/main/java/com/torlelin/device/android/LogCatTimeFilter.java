package com.torlelin.device.android;

import com.android.ddmlib.logcat.LogCatMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Filter logcat logs by time. Only logs that have a timestamp after the filter's timestamp will pass the filter.
 * Log timestamps carry no year, so the current year (fixed when this class is loaded) is assumed.
 */
public class LogCatTimeFilter {
    private static Logger _log = Logger.getLogger(LogCatTimeFilter.class);
    private static Calendar calendar = GregorianCalendar.getInstance();
    private long startTime = -1;
    private List<String> tags;
    static SimpleDateFormat logTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * The device time uses a comma before the milliseconds, unlike the dot in logcat timestamps.
     */
    static SimpleDateFormat deviceTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    public LogCatTimeFilter(String deviceTime, String... inclusiveTags) {
        startTime = parseDeviceTime(deviceTime);
        if (inclusiveTags != null) {
            tags = Arrays.asList(inclusiveTags);
        }
    }

    /**
     * An unparsable device time falls back to the host's current clock, so only messages from that
     * moment on pass.
     */
    private static synchronized long parseDeviceTime(String time) {
        Date date = new Date();
        try {
            date = deviceTimestampFormat.parse(time);
        } catch (ParseException e) {
            _log.warn("Failed to receive device time");
        }
        Calendar deviceTime = GregorianCalendar.getInstance();
        deviceTime.setTime(date);
        return deviceTime.getTimeInMillis();
    }

    private static synchronized long parseMessageTime(LogCatMessage message) {
        Date date = new Date();
        try {
            // Logcat gives "MM-dd HH:mm:ss.SSS", so the year is prefixed to match
            // logTimestampFormat. An unparsable timestamp becomes the host's current time.
            date = logTimestampFormat.parse(calendar.get(Calendar.YEAR) + "-" + message.getTimestamp());
        } catch (ParseException e) {
            _log.warn("Failed to receive device time");
        }
        Calendar deviceTime = GregorianCalendar.getInstance();
        deviceTime.setTime(date);
        return deviceTime.getTimeInMillis();
    }

    public boolean isAfterStart(LogCatMessage message) {
        // Inclusive: a message stamped at exactly the start millisecond passes.
        return parseMessageTime(message) >= startTime;
    }

    public boolean isTagExcluded(LogCatMessage message) {
        // With no tags given, no message is excluded. Otherwise only messages with a listed tag
        // return false.
        return tags != null && !tags.isEmpty() && !tags.contains(message.getTag());
    }
}
