package com.torlelin.monitor.samples;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A single timestamped reading of device metrics, written to CSV as one row.
 */
public interface Sample {

    /**
     * @return the row: the formatted timestamp, then the values in the order of getParameterNames.
     */
    List<String> getAsList();

    /**
     * @return the values by metric name.
     */
    Map<String, String> getAsMap();

    /**
     * @return the time the sample was taken, in milliseconds.
     */
    long getTimestampMillis();

    /**
     * @return the column names, starting with "Date".
     */
    List<String> getParameterNames();

    /**
     * Hours use HH, which runs 0 to 23. The zone is the JVM default.
     */
    default String getFormattedTimestampFromMillis() {
        // A fresh formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss zzz");
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(getTimestampMillis());
        return sdf.format(time.getTime());
    }
}
