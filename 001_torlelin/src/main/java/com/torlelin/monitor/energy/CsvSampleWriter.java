/*
 * Writes samples as comma-separated lines to a temporary file and gives the file's contents back
 * as a string. Samples arrive through the MonitorListener callbacks: onNext writes a line,
 * preceded once by the sample's headers if enabled. onError and onComplete close the writer.
 * toString flushes and reads the whole file, and cleanup closes and deletes the file.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.MonitorListener;
import com.torlelin.monitor.sampling.Sample;
import com.torlelin.utils.TempFileManager;
import com.torlelin.utils.Holder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class CsvSampleWriter implements MonitorListener, AutoCloseable {
    protected static final Logger _log = Logger.getLogger(CsvSampleWriter.class);

    private final BufferedWriter writer;
    private final File tempFile;
    private final boolean withHeader;
    private final Holder<Boolean> headerWritten;
    private final Holder<Boolean> closed = new Holder<>();

    public CsvSampleWriter(boolean withHeader) {
        try {
            tempFile = TempFileManager.getInstance().getOrCreateTempFile("samples", "csv", "", true);
            writer = new BufferedWriter(new FileWriter(tempFile));
            this.headerWritten = new Holder<>();
        } catch (IOException e) {
            throw new InternalException(e, "Failed to create a temp file for data collection", InternalException.INTERNAL_ERROR);
        }
        this.withHeader = withHeader;
    }

    public void writeLine(List<String> values) {
        // Once close has succeeded, any further line, including one from a late onNext, fails with
        // an InternalException instead of being written.
        if (closed.isPresent()){
            throw new InternalException(null, "Trying to add a line to CSV file, but file writer is already closed", InternalException.INTERNAL_ERROR);
        }
        // Values are joined without quoting, so a value that holds a comma adds a column: ["a",
        // "b,c"] becomes a,b,c. An empty list writes an empty line.
        String line = values.stream().collect(Collectors.joining(","));
        try {
            writer.append(line + System.lineSeparator());
        } catch (IOException e) {
            throw new InternalException(e, "Failed to add line to CSV file", InternalException.INTERNAL_ERROR);
        }
    }

    public void cleanup() {
        this.close();
        // The file is deleted only after close, so the writer has released it first; a failed
        // delete is only logged.
        if (FileUtils.deleteQuietly(tempFile)) {
            _log.debug("Deleted temp CSV file: " + tempFile.getPath());
        } else {
            _log.warn("Failed to delete CSV temp file: " + tempFile.getPath());
        }
    }

    @Override
    public void close() {
        try {
            // Makes close idempotent, because onComplete, onError and cleanup may each call it. If
            // writer.close throws, closed stays unset and a later call tries again.
            if (null == writer || closed.isPresent()) {
                return;
            }
            writer.close();
            closed.set(true);
        } catch (IOException e) {
            _log.warn("Failed to close writer for file: " + tempFile);
        }
    }

    public void addSample(Sample s) {
        // The header row is written at most once, just before the first sample's values.
        if (withHeader && headerWritten.isEmpty()) {
            writeLine(s.getHeaders());
            headerWritten.set(true);
        }
        this.writeLine(s.getValues());
    }

    @Override
    public void onError(Throwable t) {
        _log.debug("CSV creator closing writer on stream error: " + t.getMessage());
        this.close();
    }

    @Override
    public void onComplete() {
        _log.debug("CSV creator closing writer on stream complete. ");
        this.close();
    }

    @Override
    public String toString() {
        try {
            if (closed.isEmpty()) {
                // Flushing makes buffered lines reach the file before it is read; closing the
                // BufferedWriter has already flushed it.
                writer.flush();
            }
            return new String(Files.readAllBytes(tempFile.toPath()));
        } catch (IOException e) {
            _log.error("Failed to read temp CSV file", e);
            return "";
        }
    }

    @Override
    public void onNext(Object sample) {
        // The listener type is raw, so any object that is not a Sample fails here with a
        // ClassCastException.
        addSample((Sample) sample);
    }
}
