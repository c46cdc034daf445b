/*
 * Streams a simulator's log as JSON from a spawned "xcrun simctl spawn <id> log stream --style
 * json" process and turns it into LogEntry objects on demand. A reader thread appends each output
 * chunk to pendingBuffer under bufferLock. getResult swaps that buffer out, joins it to the
 * unfinished text left from the previous call, and splits the stream into objects by tracking
 * brace depth. Each complete object is parsed with Gson into a map and converted to a LogEntry,
 * and the incomplete tail is kept in accumulatedBuffer for the next call.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.StudioElement;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.ConcurrencyUtils;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.concurrent.Duration;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Takes the simulator's logs using a <code>log stream</code> command and forwards them to studio line-by-line.
 */
final class SimulatorLogReader extends ScreenSession implements Runnable {
    /**
     * Chunks longer than 512 * 1024 = 524288 characters are cut to that length before buffering.
     */
    private static final int MAX_LOG_LINE_LENGTH = 512 * 1024;
    private static final AppLogger _log = AppLogger.getLogger(SimulatorLogReader.class);
    private final Lock bufferLock = new ReentrantLock();
    private final String simulatorId;
    private ProcessExecution logStream = null;
    /**
     * pendingBuffer is written by the reader thread and swapped out by drainEntries, both under
     * bufferLock. accumulatedBuffer is touched only by drainEntries, which runs through the
     * synchronized getResult.
     */
    private StringBuilder pendingBuffer = new StringBuilder(), accumulatedBuffer = null;

    protected SimulatorLogReader(String simulatorId) {
        this.simulatorId = simulatorId;
    }

    @Override
    protected void init() {
        ProcessRunner pr = ProcessRunner.getInstance();

        final ProcessBuilder pb = new ProcessBuilder("xcrun", "simctl", "spawn", simulatorId, "log", "stream", "--style", "json");

        logStream = new ProcessExecution();
        logStream.setAcceptor(new CallThenAcceptPredicate(this));

        pr.start(pb, StreamSelection.BOTH, logStream);

        // The reader thread starts right after the process, so output is collected before any
        // getResult call.
        new Thread(this, "Simulator log-stream reader of " + simulatorId).start();
    }

    @Override
    public void run() {
        ExecutionResult result;
        do {

            // The loop continues while each wait ends ACCEPTED. The result text is buffered on
            // every pass, including the final one that ends the loop.
            result = logStream.waitForResult(Duration.ms(200L), Duration.sec(90));
            appendLogLine(result.result.toString());
        } while (result.getState() == ResultState.ACCEPTED);

        _log.debug("Thread ", Thread.currentThread().getName(), " is over because ", result.getState());
    }

    @Override
    protected synchronized boolean close() {
        logStream.terminate();
        return true;
    }

    @Override
    public synchronized Object getResult() {
        return drainEntries();
    }

    private Iterable<LogEntry> drainEntries() {
        final LinkedList<LogEntry> res = new LinkedList<LogEntry>();

        try {
            bufferLock.lock();
            if (pendingBuffer.length() > 0) {
                // Swapping builders instead of copying keeps the locked section short, and later
                // appends go into the new pendingBuffer.
                if (accumulatedBuffer == null)
                    accumulatedBuffer = pendingBuffer;
                else
                    accumulatedBuffer.append(pendingBuffer);
                pendingBuffer = new StringBuilder();
            } else {
                // With no new text, the leftover accumulated tail waits for the next chunk instead
                // of being parsed again.
                return res;
            }
        } finally {
            bufferLock.unlock();
        }

        // The unfinished tail from the last call followed by the new chunk.
        final String strText = accumulatedBuffer.toString();
        BufferedReader textReader = new BufferedReader(new StringReader(strText));

        StringBuilder jsonBuilder = new StringBuilder();
        String line;
        int depth = 0;

        try {

            while ((line = textReader.readLine()) != null) {
                line = line.trim();
                // At depth 0 or 1, a line of only "},{", ",{" or "}{" closes the current object
                // and opens the next one with '{', and a bare "}" or "}," only closes it. For
                // example, after "{" (depth 1), a line "\"m\":{" raises depth to 2, so a following
                // "}," is appended as nested content and brings depth back to 1.
                if (depth <= 1 && ("},{".equals(line) || ",{".equals(line) || "}{".equals(line))) {
                    jsonBuilder = convertBuffer(jsonBuilder, res);
                    jsonBuilder.append('{');
                    depth = 1;
                } else if (depth <= 1 && ("},".equals(line) || "}".equals(line))) {
                    jsonBuilder = convertBuffer(jsonBuilder, res);
                    depth = 0;
                } else {
                    if (jsonBuilder.length() == 0) {
                        // A leading ',' or '[' on an object's first line is dropped, so "[{"
                        // becomes "{" and the array wrapper never reaches Gson.
                        if (line.startsWith(",") || line.startsWith("[")) {
                            line = line.substring(1);
                        }
                    }
                    jsonBuilder.append(line);
                    depth += braceDelta(line);
                }
            }

        } catch (IOException e) {
            _log.warnLazily(() -> "Failed to read a line from " + strText);
        }
        // The partly built object becomes the next accumulated text. A newline is restored when
        // the chunk ended with one, so the next chunk's first line is not joined onto the kept
        // line.
        if (jsonBuilder.length() > 0 && (strText.endsWith("\n") || strText.endsWith("\r"))) {
            jsonBuilder.append('\n');
        }
        accumulatedBuffer = jsonBuilder;
        return res;
    }

    private StringBuilder convertBuffer(StringBuilder jsonBuilder, List<LogEntry> res) {
        if (jsonBuilder.length() == 0) {
            return jsonBuilder;
        }

        // The closing brace is added here because the '}' of the separator line itself is never
        // appended.
        jsonBuilder.append('}');
        try {
            addLogEntry(new Gson().fromJson(jsonBuilder.toString(), Map.class), res, jsonBuilder.toString());
        } catch (Exception e) {
            _log.debugLazily(() -> "Could not convert json: " + jsonBuilder + " into a map");
        }
        jsonBuilder.delete(0, jsonBuilder.length());

        return jsonBuilder;
    }

    private void addLogEntry(Map<String, Object> json, List<LogEntry> list, String strJson) {

        StudioElement se = StudioElement.create();
        // An entry missing any of the four keys is skipped. Short-circuiting stops at the first
        // missing key, so only that key is logged, and a key that is present with a null value is
        // accepted and set as null.
        if (!extractField(json, strJson, "timestamp", se::setTimestamp) ||
                !extractField(json, strJson, "processImagePath", se::setProcess) ||
                !extractField(json, strJson, "processUniqueID", se::setProcessId) ||
                !extractField(json, strJson, "eventMessage", se::setMessage)) {
            return;
        }

        Object entry = json.get("processImagePath");

        if (entry == null) {
            _log.warnLazily(() -> "There is no entry 'processImagePath' in json: " + strJson);
            return;
        }
        // The process name is the last non-empty '/'-separated segment, so "/a/b/" gives "b". A
        // path made only of slashes splits into no parts, leaving null, and the entry is skipped.
        String[] parts = entry.toString().split("/");
        String processName = null;
        for (int i = parts.length - 1; i >= 0; --i) {
            if (!(processName = parts[i]).isEmpty()) {
                break;
            }
        }
        if (processName == null) {
            _log.warnLazily(() -> "Could not get the process name from: " + entry);
            return;
        }

        // A missing messageType falls back to "Info".
        se.setMessageType(json.getOrDefault("messageType", "Info").toString());

        // Calling setProcess again replaces the full image path set earlier with the short name.
        LogEntry res = se.setProcess(processName).setTag("?????").build();
        if (res != null) {
            list.add(res);
        }
    }

    /**
     * Returns false only when the key is absent, logging a warning with the whole JSON text.
     */
    private boolean extractField(Map<String, Object> json, String strJson, String key, StringSetter setter) {
        if (json.containsKey(key)) {
            Object val = json.get(key);
            setter.set(val == null ? null : val.toString());
            return true;
        }

        _log.warnLazily(() -> "There is no entry '" + key + "' in json: " + strJson);
        return false;
    }

    /**
     * Counts '{' minus '}' outside string literals and skips the character after a backslash
     * inside a string, so braces in messages do not change depth. For example, "msg":"a{b",{ gives
     * 1.
     */
    private static int braceDelta(String line) {
        int delta = 0;
        boolean inString = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                delta++;
            } else if (c == '}') {
                delta--;
            }
        }
        return delta;
    }

    private void appendLogLine(String line) {
        if (line == null || line.isEmpty()) {
            return;
        }

        String temp = line;
        if (temp.length() > MAX_LOG_LINE_LENGTH) {
            _log.warn("Simulator log line was longer than " + MAX_LOG_LINE_LENGTH + " characters, thus it'd been trimmed. " +
                    "Actual length was " + line.length());
            temp = temp.substring(0, MAX_LOG_LINE_LENGTH);
        }

        final String newText = temp;

        // Only the append is locked, so the reader thread never waits on parsing.
        ConcurrencyUtils.runLocked(bufferLock, () -> pendingBuffer.append(newText));
    }
}
