/*
 * Streams a simulator's unified log as JSON and turns it into LogEntry objects on demand. init
 * starts "xcrun simctl spawn <id> log stream --style json" and a reader thread, run, that appends
 * the text of each result to pendingOutput under the lock. getScreen takes that text, splits it
 * into single JSON objects and builds one LogEntry for each object that has the required fields.
 * init must run before run, close or getScreen, because streamReader is null until it does. Text
 * of an object that is not yet complete is held in parsedOutput and finished on a later call.
 */
package com.torlelin.device.ios;

import com.torlelin.imagestudio.LogEntry;
import com.torlelin.imagestudio.StudioElement;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.ProcessRunner;
import com.torlelin.utils.ProcessExecution;
import com.torlelin.utils.ExecutionResult;
import com.torlelin.utils.ResultState;
import com.torlelin.utils.StreamSelection;
import com.torlelin.utils.ConcurrencyUtils;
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

final class LogStreamReader extends ScreenSource implements Runnable {
    private static final AppLogger logger = AppLogger.getLogger(LogStreamReader.class);
    private final String simulatorId;
    private final Lock lock = new ReentrantLock();
    private ProcessExecution streamReader = null;
    /**
     * Raw text received since the last collectEntries call. The reader thread appends to it and
     * getScreen swaps it out, both under the lock.
     */
    private StringBuilder pendingOutput = new StringBuilder();
    /**
     * Text carried between collectEntries calls. It is null before the first call that finds
     * output, and afterwards holds the unfinished object left by the last parse.
     */
    private StringBuilder parsedOutput = null;

    protected LogStreamReader(String simulatorId) {
        this.simulatorId = simulatorId;
    }

    @Override
    protected void init() {
        final ProcessRunner processRunner = ProcessRunner.get();
        // The simulator id is passed as its own argument, so no shell word-splitting applies to
        // it.
        final ProcessBuilder builder = new ProcessBuilder("xcrun", "simctl", "spawn",
                simulatorId, "log", "stream", "--style", "json");
        streamReader = new ProcessExecution();
        streamReader.setAcceptor(new StreamEventFilter(this));
        processRunner.start(builder, StreamSelection.BOTH, streamReader);
        // The thread starts only after streamReader is assigned and the process is started, so run
        // never polls a null streamReader.
        new Thread(this, "Simulator log-stream reader of " + simulatorId).start();
    }

    @Override
    public void run() {
        ExecutionResult op;
        do {
            // The text of every result is appended, and any state other than ACCEPTED ends the
            // loop and the thread.
            op = streamReader.waitForResult(Duration.ofMillis(200L), Duration.ofSeconds(90));
            appendOutput(op.result.toString());
        } while (op.getState() == ResultState.ACCEPTED);
        logger.debug("Thread ", Thread.currentThread().getName(),
                " is over because ", op.getState());
    }

    @Override
    protected synchronized boolean close() {
        streamReader.terminate();
        return true;
    }

    /**
     * Synchronized, so collectEntries runs on one thread at a time. It is the only code that reads
     * or writes parsedOutput.
     */
    @Override
    public synchronized Object getScreen() {
        return collectEntries();
    }

    private Iterable<LogEntry> collectEntries() {
        final LinkedList<LogEntry> e = new LinkedList<>();
        try {
            lock.lock();
            // With no new text, an empty list is returned and any carried-over partial object
            // stays in parsedOutput untouched.
            if (pendingOutput.length() <= 0) {
                return e;
            }
            // New text is added after the carried-over partial object. pendingOutput is then
            // replaced, so the reader thread writes into a fresh builder. The lock covers only
            // this swap; parsing runs outside it.
            if (parsedOutput == null) {
                parsedOutput = pendingOutput;
            } else {
                parsedOutput.append(pendingOutput);
            }
            pendingOutput = new StringBuilder();
        } finally {
            lock.unlock();
        }
        final String v = parsedOutput.toString();
        final BufferedReader reader = new BufferedReader(new StringReader(v));

        // the stream is a JSON array printed line by line; split it into single objects
        StringBuilder jsonBuilder = new StringBuilder();
        // depth counts open braces. An object ends only on a separator or closing line seen at
        // depth 0 or 1, so closing braces of nested objects do not split it. depth restarts at 0
        // on each call, and carried-over text is read again, so its braces are counted again.
        int depth = 0;
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Example: the lines [{, then "eventMessage":"hi", then },{ first give { (the
                // bracket is stripped), then append the field. The separator line then flushes
                // {"eventMessage":"hi"} and leaves the builder holding a new {.
                if (depth <= 1 && ("},{".equals(line) || ",{".equals(line) || "}{".equals(line))) {
                    jsonBuilder = flushJson(jsonBuilder, e);
                    jsonBuilder.append('{');
                    depth = 1;
                } else if (depth <= 1 && ("},".equals(line) || "}".equals(line))) {
                    jsonBuilder = flushJson(jsonBuilder, e);
                    depth = 0;
                } else {
                    // A leading comma or array bracket is dropped only at the start of an object.
                    if (jsonBuilder.length() == 0 && (line.startsWith(",") || line.startsWith("["))) {
                        line = line.substring(1);
                    }
                    jsonBuilder.append(line);
                    depth += braceDelta(line);
                }
            }
        } catch (IOException ex) {
            logger.debugLazy(() -> "Failed to read a line from " + v);
        }
        // When the text ended with a line break, the unfinished object gets one too, so the next
        // chunk's first line is read as a new line instead of being joined to the last trimmed
        // line. Without a break, the last line was cut partway and the next chunk continues it.
        if (jsonBuilder.length() > 0 && (v.endsWith("\n") || v.endsWith("\r"))) {
            jsonBuilder.append('\n');
        }
        // Only the unfinished object is kept; every complete object has already been converted
        // into e.
        this.parsedOutput = jsonBuilder;
        return e;
    }

    /**
     * Closes the buffered object with the brace that its separator line consumed, parses it into a
     * Map with Gson and passes it to addEntry, then clears and returns the same builder. An empty
     * builder is returned untouched, and text that fails to parse is logged and dropped.
     */
    private StringBuilder flushJson(StringBuilder jsonBuilder, List<LogEntry> result) {
        if (jsonBuilder.length() == 0) {
            return jsonBuilder;
        }
        jsonBuilder.append('}');
        try {
            addEntry(new Gson().fromJson(jsonBuilder.toString(), Map.class), result, jsonBuilder.toString());
        } catch (Throwable t) {
            logger.debugLazy(() -> "Could not convert json: " + jsonBuilder + " into a map");
        }
        jsonBuilder.delete(0, jsonBuilder.length());
        return jsonBuilder;
    }

    /**
     * All four fields must be present as keys. The && chain stops at the first missing key and the
     * entry is skipped. The process name stored is the last non-empty path segment, and it
     * replaces the full path copied earlier. messageType falls back to Info, and a null build
     * result is not added.
     */
    private void addEntry(Map<String, Object> jsonAsMap, List<LogEntry> entries, String json) {
        final StudioElement builder = StudioElement.create();
        boolean r = copyField(jsonAsMap, json, "timestamp", builder::setTimestamp);
        r = r && copyField(jsonAsMap, json, "processImagePath", builder::setProcess);
        r = r && copyField(jsonAsMap, json, "processUniqueID", builder::setProcessId);
        r = r && copyField(jsonAsMap, json, "eventMessage", builder::setMessage);
        if (!r) {
            return;
        }
        Object v = jsonAsMap.get("processImagePath");
        if (v == null) {
            logger.debugLazy(() -> "There is no entry 'processImagePath' in json: " + json);
            return;
        }
        // Example: /usr/libexec/foo/ splits into "", usr, libexec and foo, so the name is foo. A
        // path made only of slashes splits into an empty array and leaves lastElement null.
        final String[] items = v.toString().split("/");
        String lastElement = null;
        for (int i = items.length - 1; i >= 0; i--) {
            lastElement = items[i];
            if (!lastElement.isEmpty()) {
                break;
            }
        }
        if (lastElement == null) {
            logger.debugLazy(() -> "Could not get the process name from: " + v);
            return;
        }
        builder.setMessageType(jsonAsMap.getOrDefault("messageType", "Info").toString());
        final LogEntry log = builder.setProcess(lastElement).setTag("?????").build();
        if (log != null) {
            entries.add(log);
        }
    }

    /**
     * Returns true when the key exists, even with a null value, which then reaches the setter as
     * null. A missing key is logged and returns false without calling the setter.
     */
    private boolean copyField(Map<String, Object> jsonAsMap,
                              String json,
                              String field,
                              FieldSetter fieldSetter) {
        if (jsonAsMap.containsKey(field)) {
            final Object v = jsonAsMap.get(field);
            fieldSetter.set(v == null ? null : v.toString());
        } else {
            logger.debugLazy(() -> "There is no entry '" + field + "' in json: " + json);
            return false;
        }
        return true;
    }

    /**
     * Gives the net count of { minus } on one line, ignoring braces inside double-quoted strings.
     * A backslash inside a string skips the next character, so an escaped quote does not end the
     * string. Example: {"m":"a{b","x":{ gives 2. String state resets with each line.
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

    /**
     * Null or empty results add nothing. The append uses the same lock that collectEntries holds
     * while swapping pendingOutput.
     */
    private void appendOutput(String item) {
        if (item == null || item.isEmpty()) {
            return;
        }
        ConcurrencyUtils.runLocked(lock, () -> {
            pendingOutput.append(item);
        });
    }

}
