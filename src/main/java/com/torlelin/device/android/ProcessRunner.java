/*
 * Runs external commands, chiefly adb, as local processes with stderr merged into stdout.
 * startRunner starts a process and hands reading of its whole output to a named background task,
 * returning both in a CommandLineRunResult. runAdb waits for that output, with or without a time
 * limit, and destroys the process afterwards. executeCommandLine instead returns the running pair
 * for the caller to read and later pass to destroyProcess. A static counter, shared by all
 * instances, tracks processes started here and not yet passed to destroyProcess.
 */
package com.torlelin.device.android;

import com.torlelin.image.agent.InternalException;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Joiner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessRunner {
    // a timeout <= 0 passed to readProcessOutput makes it read until the process output ends
    private static final int INFINITE_TIMEOUT = 0;
    private static Logger log = LoggerFactory.getLogger(ProcessRunner.class);
    private static AtomicInteger runningProcessCount = new AtomicInteger(0);
    private final File dir;
    private final Map<String,String> environment;
    private InputStreamReader stdoutReader;

    public ProcessRunner(File dir, Map<String, String> environment) {
        this.dir = dir;
        this.environment = environment;
    }

    public ProcessRunner(File dir) {
        this.dir = dir;
        // With an empty map the child inherits this JVM's environment unchanged.
        this.environment = Collections.emptyMap();
    }

    public static String runAdbWithTimeout(File dir, long timeout, String... args) {
        ProcessRunner runner = new ProcessRunner(dir);
        return runner.runAdb(timeout, args);
    }

    public static CommandLineRunResult runCommandLine(File dir, String... command) {
        ProcessRunner runner = new ProcessRunner(dir);
        return runner.executeCommandLine(command);
    }

    public String runAdb(long timeout, String... command) {
        // Zero means waiting with no limit; a negative value is rejected outside the try below, so
        // that exception reaches the caller.
        if (timeout < 0)
            throw new InternalException(null,"Illegal timeout: Timeout must be positive", "INTERNAL_ERROR");
        if (timeout == 0)
            log.warn("Running adb command " + Joiner.on(' ').join(command) +
                    " with infinite timeout");
        try {
            CommandLineRunResult process = startRunner(command);
            if (process == null) return null;

            try {
                // The timeout bounds only this wait; the background read itself has no limit.
                return timeout == 0 ? process.output.get() :
                        process.output.get(timeout, TimeUnit.MILLISECONDS);
            } finally {
                // Destroyed whether the output arrived or the wait failed, which also lowers the
                // counter.
                destroyProcess(process.process);
            }
        } catch (TimeoutException | InternalException e) {
            // A TimeoutException, or an InternalException from anywhere in the block, is reported
            // as OPERATION_TIMED_OUT and failTimeout throws, so it reaches the caller; any other
            // exception, such as an ExecutionException from the reader, is logged and null is
            // returned.
            failTimeout(Joiner.on(' ').join(command), timeout);
        } catch (Exception e) {
            log.error("Failed to run " + Joiner.on(' ').join(command), e);
        }

        return null;
    }

    private CommandLineRunResult startRunner(String[] command) {
        CommandLineRunResult runResult = new CommandLineRunResult();
        String commandAsString = Joiner.on(' ').join(command);
        log.info("Execute: " + commandAsString);
        runResult.process = startProcess(command);


        // INFINITE_TIMEOUT makes the read end only when the process closes its output.
        Callable<String> readProcessResult = () ->
                readProcessOutput(runResult.process, commandAsString, INFINITE_TIMEOUT);
        runResult.output = BackgroundExecutor.getInstance().
                submitNamedCallable("Result of " + commandAsString, readProcessResult);
        return runResult;
    }

    // Only start the process and returns the stdout
    public CommandLineRunResult executeCommandLine(String... command) {
        try {
           return startRunner(command);

        } catch (Exception e) {
            log.error("Failed to run command line", e);
            return null;
        }
    }

    private Process startProcess(String[] command) {
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.directory(dir);
            // Entries in the map override inherited variables of the same name.
            builder.environment().putAll(environment);
            // With stderr merged, one reader drains both streams and error text appears in the
            // returned output.
            builder.redirectErrorStream(true);

            Process process = builder.start();
            // Incremented on each start; only destroyProcess decrements it.
            log.debug("+ Currently running cmd processes: " +
                    runningProcessCount.incrementAndGet());

            return process;
        } catch (Throwable $ex) {
            throw ProcessRunner.<RuntimeException>rethrowUnchecked($ex);
        }
    }

    private String readProcessOutput(Process process, String runningCmd, long timeout) {
        try {
            StringBuilder result = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), "UTF-8"))) {
                String line;
                long startTime = System.currentTimeMillis();

                while ((line = reader.readLine()) != null) {
                    result.append(line).append('\n');

                    // The limit is checked only after a line arrives, so a process that stops
                    // writing is not interrupted by it.
                    if (timeout > 0 &&
                            System.currentTimeMillis() - startTime > timeout) {
                        throw new TimeoutException("Command " + runningCmd +
                                " got timed-out after " + timeout);
                    }
                }
            } catch (TimeoutException e) {
                // Rethrown past the general catch below; rethrowUnchecked then lets this checked
                // exception leave a method that declares none.
                throw e;
            } catch (Exception e) {
                // Any other read error is logged and the output read so far is returned.
                log.error("Failed to read result of " + runningCmd, e);
            }

            return result.toString();
        } catch (Throwable $ex) {
            throw ProcessRunner.<RuntimeException>rethrowUnchecked($ex);
        }
    }

    public static void destroyProcess(Process process) {
        // A null process is ignored and leaves the counter unchanged.
        if (process == null) return;
        // Each call decrements the counter, so destroying the same process twice lowers it twice.
        process.destroy();

        log.debug("- Currently running cmd processes: " +
                runningProcessCount.decrementAndGet());
    }

    private void failTimeout(String commandString, long timeout) {
        log.error("Command " + commandString + " got timed-out after " + timeout);
        throw new InternalException(null, "Command " + commandString +
                " got timed-out after " + timeout, "OPERATION_TIMED_OUT");
    }

    // rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
