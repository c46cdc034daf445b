/*
 * Returns the current local time as hours, minutes, seconds and milliseconds, using one shared
 * formatter.
 */
package com.torlelin.device.android.minicap;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current wall-clock time, for example 14:03:07.042.
 */
public class TimeFormatter
{

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat( "HH:mm:ss.SSS" );

    public static String now()
    {
        // SimpleDateFormat keeps mutable state, so concurrent callers must lock the shared
        // instance.
        synchronized ( timeFormat )
        {
            return timeFormat.format( new Date() );
        }
    }
}
