/*
 * Singleton helper for device logs. It finds the timestamp of a recent log line, trims a log from
 * a cached marker, and writes text produced by a supplier to a file. The marker cache is a static
 * map shared by all callers: cacheValue stores a marker under a key, and trimLogFrom reads it
 * back.
 */
package com.torlelin.device;

import java.io.File;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LogFileWriter {
    protected static Logger _log = Logger.getLogger(LogFileWriter.class);

    private static LogFileWriter instance;

    private static HashMap<String, String> cache = new HashMap<>();

    private LogFileWriter() {

    }

    public static LogFileWriter getInstance() {
        if (instance == null) instance = new LogFileWriter();
        return instance;
    }

    private String getCached(String key) {
        return cache.get(key);
    }

    public void cacheValue(String key, String value) {
        cache.put(key, value);
    }

    private final SimpleDateFormat logDateFormat =
            new SimpleDateFormat("MMM dd HH:mm:ss", Locale.ENGLISH);

    public String findLogDate(String currentLogsOrig) throws Exception {
        String deviceDate = null;

        // Starts from the newline before the last one, so the text after the final newline is
        // never parsed; the loop then walks backwards one line at a time.
        int newLineIndex = currentLogsOrig.lastIndexOf((byte)'\n');
        if (newLineIndex != -1) {
            newLineIndex = currentLogsOrig.lastIndexOf((byte)'\n',newLineIndex-1);
        }
        while (newLineIndex != -1) {
            try {
                // Parsing starts at the first character of the line; parse returns null instead of
                // throwing when the text there does not fit 'MMM dd HH:mm:ss'.
                ParsePosition pos = new ParsePosition(newLineIndex + 1);
                Date toDel = logDateFormat.parse(currentLogsOrig, pos);
                if (toDel != null) {
                    // The pattern gives 15 characters (3-letter month, space, 2-digit day, space,
                    // 8 for the time), so 15 characters are taken from the start of the line.
                    deviceDate = currentLogsOrig.substring(newLineIndex + 1, newLineIndex + 16);
                    break;
                }
                newLineIndex = currentLogsOrig.lastIndexOf((byte)'\n',newLineIndex-1);
            } catch (Exception err) {
                // Any exception during the scan, e.g. a substring past the end of a short line, is
                // replaced by this message, and the cause is not kept.
                throw new Exception(
                        "Bad index led to a NullPointerException while searching the log for a date string");
            }

        }
        // Reached when the scan finds no date, or when the log has at most one newline. The index
        // is then -1, so only the first line, parsed from position 0, is tried.
        if (newLineIndex == -1) {
            // try the first line
            ParsePosition pos = new ParsePosition(newLineIndex + 1);
            Date toDel = logDateFormat.parse(currentLogsOrig, pos);
            if (toDel != null) {
                deviceDate = currentLogsOrig.substring(newLineIndex + 1, newLineIndex + 16);
            }else {
                throw new Exception("Date not found");
            }
        }
        return deviceDate;
    }


    /**
     * Returns a previously stored log, cutting it by using the last occurrence of a key string.
     */
    String trimLogFrom(String currentLogsOrig, String trimIndex) {
        // The marker stored by cacheValue under trimIndex is used. If there is no marker, the
        // marker is empty, or it does not occur in the log, the log is returned whole. E.g. marker
        // 'BEGIN' in 'xxBEGINyy' gives 'BEGINyy', keeping the marker.
        String trimFrom = getCached(trimIndex);
        if (trimFrom != null && !trimFrom.isEmpty()) {
            int trimAt = currentLogsOrig.lastIndexOf(trimFrom);
            if (trimAt == -1) return currentLogsOrig;
            else return currentLogsOrig.substring(trimAt);
        } else
            return currentLogsOrig;
    }

    /**
     * Writes a file to disk.
     * 
     * @param supplier
     *            produces a String to write to disk
     * @param fileName
     *            tells to which file to write
     * @return true is successful, false otherwise.
     */
    public boolean writeFile(ValueSupplier<String> supplier, String fileName) {
        boolean ret = false;
        try {
            String log = supplier.supply();
            // Overwrites the file (append is false) in the platform default charset. A failure in
            // either the supplier or the write is logged and makes the method return false.
            FileUtils.write(new File(fileName), log, Charset.defaultCharset(), false);
            ret = true;
        } catch (Exception e) {
            _log.error(e.getMessage(), e);
        }

        return ret;
    }

}
