package com.torlelin.monitor.sampling;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * A single timestamped reading of device metrics.
 *
 */
public interface Sample {

    /**
     * @return the sample's values, starting with the formatted timestamp.
     */
    List<String> getValues();

    /**
     * @return the time the sample was taken, in milliseconds.
     */
    long getTimestamp();

    /**
     * @return The column headers, starting with "Date".
     */
    List<String> getHeaders();

    /**
     * Hours use HH, which runs 0 to 23, so midnight prints as 00. The zone is the JVM default.
     */
    default String formatTimestamp() {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz");
        Calendar zeroTime = Calendar.getInstance();
        zeroTime.setTimeInMillis(getTimestamp());
        return sdf.format(zeroTime.getTime());
    }
}
