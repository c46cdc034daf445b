/*
 * Collects energy samples as comma-separated lines in a temp file and subscribes to the sample
 * stream. Each onNext writes one line; the first sample also writes a header line when writeHeader
 * is set. onError and onComplete close the writer, after which writeLine throws. getTempFile and
 * toString flush while the writer is open, so readers see lines still in the buffer. cleanup
 * closes the writer and deletes the file.
 */
package com.torlelin.monitor.energy;

import com.torlelin.image.agent.InternalException;
import com.torlelin.monitor.Subscriber;
import com.torlelin.monitor.samples.Sample;
import com.torlelin.utils.Holder;
import com.torlelin.utils.TempFileManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write CSV lines to a temp file
 */
public class CsvSampleWriter implements Subscriber, AutoCloseable {
    protected final static Logger _log = LoggerFactory.getLogger(CsvSampleWriter.class);
    private final BufferedWriter writer;
    private final File tempFile;
    private final boolean writeHeader;
    private final Holder<Boolean> headerWritten;
    /**
     * Empty until close succeeds; it is the only marker of a closed writer and guards both writes
     * and flushes.
     */
    private final Holder<Boolean> closed = new Holder<>();

    public CsvSampleWriter(boolean writeHeader) {
        try {
            // An IOException from creating the file or the writer becomes an InternalException, so
            // no instance ever exists without its file.
            tempFile = TempFileManager.getInstance().getOrCreateTempFile("samples", "csv", "", true);
            writer = new BufferedWriter(new FileWriter(tempFile));
            headerWritten = new Holder<>();
        } catch (IOException e) {
            throw new InternalException(e, "Failed to create a temp file for data collection", "INTERNAL_ERROR");
        }
        this.writeHeader = writeHeader;
    }

    /**
     * Write a list as a line in the CSV format
     */
    public void writeLine(List<String> items) {
        if (closed.isPresent()) {
            throw new InternalException(null,
                                        "Trying to add a line to CSV file, but file writer is already closed",
                                        "INTERNAL_ERROR");
        }
        // Items are joined with commas as given. Each line ends with the platform line separator.
        String line = items.stream().collect(Collectors.joining(","));
        try {
            writer.append(line + System.lineSeparator());
        } catch (IOException e) {
            throw new InternalException(e, "Failed to add line to CSV file", "INTERNAL_ERROR");
        }
    }

    public File getTempFile() {
        if (!tempFile.exists())
            throw new InternalException(null, "Temp CSV file doesn't exist.", "INTERNAL_ERROR");
        try {
            // After close there is nothing buffered to flush. A flush failure is only logged, and
            // the file is returned as it is.
            if (closed.isEmpty())
                writer.flush();
        } catch (IOException e) {
            _log.debug("Failed to flush contents to temp CSV file - " + tempFile);
        }
        return tempFile;
    }

    /**
     * Close and delete temp file
     */
    public void cleanup() {
        close();
        // Because close runs first, the file is released before deletion, and a failed delete is
        // only logged.
        if (FileUtils.deleteQuietly(tempFile))
            _log.debug("Deleted temp CSV file: " + tempFile.getPath());
        else
            _log.warn("Failed to delete CSV temp file: " + tempFile.getPath());
    }

    @Override
    public void close() {
        try {
            // If writer.close throws, closed stays empty, so a later close tries again and writes
            // stay allowed.
            if ((null != writer) && !closed.isPresent()) {
                writer.close();
                closed.set(true);
            }
        } catch (IOException e) {
            _log.warn("Failed to close writer for file: " + tempFile);
        }
    }

    public void writeSample(Sample s) {
        // The header uses the parameter names of the first sample written and is never repeated.
        if (writeHeader && headerWritten.isEmpty()) {
            writeLine(s.getParameterNames());
            headerWritten.set(true);
        }
        writeLine(s.getAsList());
    }

    @Override
    public void onError(Throwable t) {
        _log.error("CSV creator closing writer on stream error: " + t.getMessage());
        close();
    }

    @Override
    public void onComplete() {
        _log.debug("CSV creator closing writer on stream complete. ");
        close();
    }

    @Override
    public String toString() {
        try {
            if (closed.isEmpty())
                writer.flush();
            // Reads the whole file into memory. A read failure gives an empty string.
            return new String(Files.readAllBytes(tempFile.toPath()));
        } catch (IOException e) {
            _log.error("Failed to read temp CSV file", e);
            return "";
        }

    }

    @Override
    public void onNext(Object sample) {
        // Anything that is not a Sample fails here with a ClassCastException.
        writeSample((Sample) sample);
    }
}
