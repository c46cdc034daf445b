package com.torlelin.utils;

import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.concurrent.Duration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs command lines, mostly adb, with timeouts and output capture. The bundled adb directory is
 * added to the PATH of every process it starts; the subclass for the host OS names the adb binary
 * and the PATH separator.
 */
public abstract class ProcessRunner {
	private static final AppLogger log = AppLogger.getLogger(ProcessRunner.class);

	public static final Duration defaultTimeout = Duration.ofSeconds(30);

	private static volatile ProcessRunner instance;

	public static ProcessRunner get() {
		if (instance == null) {
			synchronized (ProcessRunner.class) {
				if (instance == null) {
					instance = OsUtils.isWindows() ? new WindowsAdbPathBuilder() : new UnixAdbPathBuilder();
				}
			}
		}
		return instance;
	}

	public static ProcessRunner getInstance() {
		return get();
	}

	/** The command line as one string, e.g. "adb -s id shell ls"; "null" for no builder. */
	public static String commandLineOf(ProcessBuilder pb) {
		return pb == null ? "null" : String.join(" ", pb.command());
	}

	protected abstract String getAdbBinaryName();

	/** Appends the separator and then p to a PATH value. */
	protected abstract void appendPathEntry(StringBuilder sb, String p);

	/** The directory of the bundled adb (working directory/bin/adb), which also holds its tools. */
	public File getAdbFile() {
		return new File(new File(AppConfiguration.getWorkingDirectory(), "bin"), "adb");
	}

	/** The adb program: the "adb.path" setting as the program's configuration reads it, else the bundled adb. */
	public String getAdbPath() {
		ImageStudioConfiguration settings = ImageStudioConfiguration.getInstance();
		return settings != null ? settings.getAdbPath() : new File(getAdbFile(), getAdbBinaryName()).getAbsolutePath();
	}

	/**
	 * Starts the process and hands its selected output to execution. A failed start is logged and
	 * reported by the execution's next wait; the result is then null.
	 */
	public Process start(ProcessBuilder pb, StreamSelection streams, ProcessExecution execution) {
		addAdbToPath(pb);
		try {
			Process p = pb.start();
			execution.attach(p, streams, commandLineOf(pb));
			return p;
		} catch (IOException e) {
			log.warn(() -> "Could not start " + commandLineOf(pb), e);
			execution.fail(e);
			return null;
		}
	}

	public Process startWithOutput(ProcessBuilder pb, StreamSelection streams, ProcessExecution execution) {
		return start(pb, streams, execution);
	}

	public Process executeAsync(ProcessBuilder pb, StreamSelection streams, ProcessExecution execution) {
		return start(pb, streams, execution);
	}

	/**
	 * Runs the command to its end. Returns null when it exits with 0 within timeout, and otherwise
	 * the failure: TIMEOUT (the process is killed), EXCEPTION, or END_OF_OUTPUT with the output of a
	 * process that exited with another code.
	 */
	public ExecutionResult execute(ProcessBuilder pb, Duration timeout) {
		ProcessExecution execution = new ProcessExecution();
		Process p = start(pb, StreamSelection.BOTH, execution);
		ExecutionResult r = execution.waitForResult(timeout, timeout);
		if (r.getState() == ResultState.END_OF_OUTPUT) {
			try {
				if (!p.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
					execution.terminate();
					r = new ExecutionResult(ResultState.TIMEOUT, r.result);
				} else if (p.exitValue() == 0) {
					return null;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				execution.terminate();
				r = new ExecutionResult(ResultState.EXCEPTION, e);
			}
		} else {
			execution.terminate();
		}
		ExecutionResult failed = r;
		log.warn(() -> commandLineOf(pb) + " failed: " + failed);
		return r;
	}

	/** Like {@link #execute(ProcessBuilder, Duration)}, with the failure as an exception. */
	public Exception runProcess(ProcessBuilder pb, Duration timeout) {
		ExecutionResult r = execute(pb, timeout);
		if (r == null) {
			return null;
		}
		if (r.result instanceof Exception) {
			return (Exception) r.result;
		}
		return new IOException(commandLineOf(pb) + " resulted in " + r);
	}

	/**
	 * Runs the command to the end of its selected output and returns that output. A failure to
	 * start or read, or no end within timeout (the process is then killed), throws.
	 */
	public ProtectedByteArraySnapshot execute(ProcessBuilder pb, StreamSelection streams, Duration timeout) throws IOException {
		ProcessExecution execution = new ProcessExecution();
		start(pb, streams, execution);
		ExecutionResult r = execution.waitForResult(timeout, timeout);
		switch (r.getState()) {
		case END_OF_OUTPUT:
			return (ProtectedByteArraySnapshot) r.result;
		case EXCEPTION:
			if (r.result instanceof IOException) {
				throw (IOException) r.result;
			}
			throw new IOException(commandLineOf(pb) + " failed", (Exception) r.result);
		default:
			execution.terminate();
			throw new IOException(commandLineOf(pb) + " has not finished within " + timeout);
		}
	}

	/**
	 * Runs the command in dir to its end within the default timeout and returns its standard
	 * output; a failure is thrown unchecked.
	 */
	public static String execute(File dir, String... command) {
		try {
			return get().execute(new ProcessBuilder(command).directory(dir), StreamSelection.STDOUT, defaultTimeout).toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Reads the selected output of an already started process to its end. */
	public ProtectedByteArraySnapshot captureOutput(Process p, StreamSelection streams, ProcessBuilder pb) {
		ProcessExecution execution = new ProcessExecution();
		execution.attach(p, streams, commandLineOf(pb));
		ExecutionResult r;
		do {
			r = execution.waitForResult(defaultTimeout, defaultTimeout);
		} while (r.getState() == ResultState.TIMEOUT);
		if (r.getState() == ResultState.EXCEPTION) {
			log.error("Reading the output of " + commandLineOf(pb) + " has caused an exception", (Exception) r.result);
			return execution.output();
		}
		return (ProtectedByteArraySnapshot) r.result;
	}

	/** Adds the adb directory to the PATH of the process once. */
	private void addAdbToPath(ProcessBuilder pb) {
		Map<String, String> env = pb.environment();
		String key = "PATH";
		for (String name : env.keySet()) {
			if (name.equalsIgnoreCase("PATH")) {
				key = name;
			}
		}
		String dir = getAdbFile().getAbsolutePath();
		String path = env.get(key);
		if (path == null || path.isEmpty()) {
			env.put(key, dir);
		} else if (!path.contains(dir)) {
			StringBuilder sb = new StringBuilder(path);
			appendPathEntry(sb, dir);
			env.put(key, sb.toString());
		}
	}
}
