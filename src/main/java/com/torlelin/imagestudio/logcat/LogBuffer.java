/*
 * Fixed-size ring of log entries shared by the logcat, remote-agent and other sources, with a
 * filter, a freeze switch and a Swing list view. addMessage drops frozen or filtered entries,
 * overwrites the oldest slot under a lock and tells the BufferListModel, which updates either the
 * UI or a DeviceLogWriter. Subclasses supply the source through stopSource, isRunning and the
 * listener methods.
 */
package com.torlelin.imagestudio.logcat;

import com.torlelin.device.Device;
import com.torlelin.device.android.LogCatListener2;
import com.torlelin.imagestudio.LogEntry;

import java.util.regex.Pattern;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

import org.apache.commons.lang3.NotImplementedException;

public abstract class LogBuffer {
    private static Logger _log = Logger.getLogger(LogBuffer.class);

    /**
     * Fixed by the constructor, which sizes the array; the list model always reports this many
     * rows, empty slots included.
     */
    public int capacity = 50;
    /**
     * Next slot to overwrite, and therefore also the position of the oldest entry.
     */
    int writeIndex = 0;
    LogEntry[] buffer = null;
    /**
     * Static, so every LogBuffer instance serialises its ring writes on one shared lock, separate
     * from the instance monitor used by the filter methods.
     */
    private static Object LOCK = new Object();
    private BufferListModel listModel;
    private boolean freeze = false;
    protected String filterText = null;
    private FilterMode filterMode = FilterMode.ALPHA_BET;
    private Pattern pattern = null;
    /**
     * Used only in SEVIRITY mode; messages with a severity below it are dropped.
     */
    private int severityThreshold = -1;

    public LogBuffer(int capacity) {
        super();
        this.capacity = capacity;
        this.buffer = new LogEntry[capacity];
        // Fills every slot with LogEntry.empty(), which getAsString relies on when it calls
        // getMessage on slots never written.
        resetData();

        listModel = new BufferListModel(this);

    }

    /**
     * The base class has no listener support; LogCatBuffer and RemoteAgentLogBuffer override both
     * methods.
     */
    public void removeListener(LogCatListener2 listener) {
        throw new NotImplementedException();
    }

    public void addListener(LogCatListener2 listener) {
        throw new NotImplementedException();
    }

    public void addMessage(LogEntry message) {
        if (freeze)
            return;

        // matchesFilter returns true for messages that fail the filter, and a null or empty filter
        // skips the check entirely.
        if (filterText != null && !filterText.isEmpty() && matchesFilter(message))
            return;

        // With capacity 50 and writeIndex 49, the entry lands in slot 49 and writeIndex wraps to
        // 0, overwriting the oldest entry next time.
        synchronized (LOCK) {
            buffer[writeIndex] = message;
            writeIndex++;
            if (writeIndex >= buffer.length)
                writeIndex = 0;
            listModel.update(1, writeIndex);

        }

    }

    /**
     * Set while a DeviceLogWriter owns this buffer; BufferListModel.update then writes to the file
     * instead of notifying Swing.
     */
    DeviceLogWriter fileLogger = null;

    public void setFileLogger(boolean active, Device device) {
        // Looks the writer up by device serial, so it is null unless DeviceLogWriter has already
        // registered one.
        if (active)
            fileLogger = DeviceLogWriter.forDevice(device);
        else
            fileLogger = null;
    }

    /**
     * Returns true when the message should be dropped: its search text lacks the substring, has no
     * regex match, or its severity is below the threshold.
     */
    private synchronized boolean matchesFilter(LogEntry message) {
        switch (filterMode) {
            case ALPHA_BET:
                return !message.getSearchText().contains(filterText);
            case REGEXP:
                return !pattern.matcher(message.getSearchText()).find();
            case SEVIRITY:
                return message.getSeverity() < severityThreshold;
            default:
                break;
        }
        return false;
    }

    public ListModel getListModel() {
        return listModel;
    }

    /**
     * An empty string has no non-letter characters and so returns true.
     */
    public static boolean isAlpha(String name) {
        char[] chars = name.toCharArray();

        for (char c : chars) {
            if (!Character.isLetter(c)) {
                return false;
            }
        }

        return true;
    }

    public abstract void stopSource();

    public void clean() {
        synchronized (LOCK) {
            int oldWriteIndex = writeIndex;
            resetData();

            // Unlike update, this fires on the calling thread while the lock is still held.
            listModel.fireIntervalRemoved(0, oldWriteIndex);
        }
    }

    private void resetData() {
        writeIndex = 0;

        for (int i = 0; i < buffer.length; i++)
            buffer[i] = LogEntry.empty();
    }

    public void setFrozen(boolean frozen) {
        freeze = frozen;
    }

    public abstract boolean isRunning();

    /**
     * All-letter text such as "error" selects substring mode. ">W" sets threshold 5, so a
     * severity-4 message is dropped. "foo bar" has a space and compiles as a regex, while "["
     * fails to compile and falls back to a plain substring search for "[".
     */
    public synchronized void setFilter(String text) {
        filterText = text;
        if (text == null || text.isEmpty() || isAlpha(text))
            filterMode = FilterMode.ALPHA_BET;
        else {
            if (text.startsWith(">D")) {
                severityThreshold = 3;
                filterMode = FilterMode.SEVIRITY;
                return;
            }

            if (text.startsWith(">I")) {
                severityThreshold = 4;
                filterMode = FilterMode.SEVIRITY;
                return;
            }

            if (text.startsWith(">W")) {
                severityThreshold = 5;
                filterMode = FilterMode.SEVIRITY;
                return;
            }
            if (text.startsWith(">E")) {
                severityThreshold = 6;
                filterMode = FilterMode.SEVIRITY;
                return;
            }

            try {
                pattern = Pattern.compile(text);
                filterMode = FilterMode.REGEXP;
            } catch (Exception e) {
                filterMode = FilterMode.ALPHA_BET;
                _log.info("text: " + text + " is not a regexp");
            }

        }
    }

    public String getAsString() {
        StringBuffer pool = new StringBuffer();
        synchronized (LOCK) {
            // Walks oldest first, from writeIndex to the end and then from 0 up to writeIndex,
            // skipping empty messages.
            for (int i = writeIndex; i < buffer.length; i++) {
                if (buffer[i].getMessage().isEmpty())
                    continue;
                pool.append(buffer[i].getMessage());
                pool.append("\n");
            }
            for (int i = 0; i < writeIndex; i++) {
                if (buffer[i].getMessage().isEmpty())
                    continue;
                pool.append(buffer[i].getMessage());
                pool.append("\n");
            }
        }

        return pool.toString();
    }

}
