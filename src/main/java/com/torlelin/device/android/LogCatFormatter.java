/*
 * Turns a ddmlib logcat message into a LogEntry with the numeric priority, its text laid out as
 * timestamp, priority letter, tag, pid and message, e.g. "<timestamp>: D/MyTag(1234):hello".
 */
package com.torlelin.device.android;

import com.android.ddmlib.logcat.LogCatMessage;
import com.torlelin.imagestudio.LogEntry;

import org.apache.log4j.Logger;

public class LogCatFormatter {
    public static Logger _log = Logger.getLogger(LogCatFormatter.class);

    public static LogEntry formatMessage(LogCatMessage m) {
        StringBuffer sb = new StringBuffer();
        sb.append(m.getTimestamp());
        sb.append(": ");
        sb.append(m.getLogLevel().getPriorityLetter());
        sb.append("/");
        sb.append(m.getTag());
        sb.append("(");
        sb.append(m.getPid());
        sb.append("):");
        sb.append(m.getMessage());

        return new LogEntry(sb.toString(), m.getLogLevel().getPriority());
    }
}
