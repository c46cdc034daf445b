/*
 * Formats the current wall-clock time as hours:minutes:seconds.millis, locking the shared
 * formatter because SimpleDateFormat is not thread-safe.
 */
package com.torlelin.device.android.minicap;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

    public static String now() {
        synchronized (dateFormat) {
            return dateFormat.format(new Date());
        }
    }
}
