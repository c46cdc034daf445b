package com.torlelin.device.ios.profile.devportal.cli.util;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * The log file of the developer portal command line, in the temp folder.
 */
public class LogFiles {

    private static final LogFiles instance = new LogFiles();

    private final File logFile = new File(System.getProperty("java.io.tmpdir"), "xdef.log");
    private boolean attached = false;

    public static LogFiles getInstance() {
        return instance;
    }

    public String getLogPath() {
        return logFile.getAbsolutePath();
    }

    /**
     * Sends the root logger to the log file (once).
     */
    public synchronized void attach() {
        if (attached) {
            return;
        }
        try {
            Logger.getRootLogger().addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %c - %m%n"), getLogPath(), true));
            attached = true;
        } catch (IOException e) {
            System.err.println("Cannot write log file " + getLogPath() + ": " + e.getMessage());
        }
    }
}
