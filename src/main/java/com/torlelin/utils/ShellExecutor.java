/*
 * Runs a command string through bash or cmd, collects its combined standard output and error as
 * UTF-8 text, and returns it. The wrappers fix the shell, and whether a nonzero exit code counts
 * as failure.
 */
package com.torlelin.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.commons.exec.ExecuteException;

import lombok.SneakyThrows;

/**
 * 
 * A class for helping to execute commands on Terminal
 *
 */
public class ShellExecutor {

    public static String runBashInDirectory(String command, File directory) {
        return execute(command, OsType.MACOSX, true, directory);
    }

    public static String runBash(String command) {
        return execute(command, OsType.MACOSX, true, null);
    }

    /**
     * Bash without checking the exit code; the method returns as soon as output ends, without
     * waiting for the process.
     */
    public static String runBashUnchecked(String command) {
        return execute(command, OsType.MACOSX, false, null);
    }

    /**
     * Runs through cmd without checking the exit code.
     */
    public static String runCmd(String command) {
        return execute(command, OsType.WINDOWS, false, null);
    }

    @SneakyThrows
    public static String execute(String command, OsType osType, boolean checkExitCode, File directory) {
        ProcessBuilder builder;

        switch (osType) {
        case MACOSX:
        case LINUX:
            builder = new ProcessBuilder("/bin/bash", "-c", command);
            break;
        case WINDOWS:
            builder = new ProcessBuilder("cmd", "/C", command);
            break;
        default:
            throw new UnsupportedOperationException("Unknown OS Type");
        }
        // Merging standard error into standard output leaves one stream to drain, so the process
        // cannot stall on an unread error pipe, and error text appears in the result.
        builder.redirectErrorStream(true);
        if (directory != null) {
            builder.directory(directory);
        }

        Process process;
        StringBuilder output = new StringBuilder();
        process = builder.start();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // Reads until the stream closes; each line gets "\n", so Windows line endings come back as
        // "\n" only.
        while ((line = reader.readLine()) != null) {
            output.append(line + "\n");
        }
        reader.close();

        try {
            int exitCode;
            // The && skips waitFor unless checking is on. A nonzero code throws ExecuteException
            // carrying the full output; @SneakyThrows lets that checked exception escape
            // undeclared.
            if (checkExitCode && (exitCode = process.waitFor()) != 0) {
                throw new ExecuteException("Process output: " + "\n" + output.toString(), exitCode);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        }
        return output.toString();
    }
}
