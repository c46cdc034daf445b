package com.torlelin.device.instrumentation.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts a process on its own thread and collects its output (stderr merged into stdout), so the
 * caller can wait for it with a time limit and read what has come so far.
 */
public class ProcessOutputReader extends Thread {

	private static final Logger _log = LoggerFactory.getLogger(ProcessOutputReader.class);

	private final ProcessBuilder builder;
	private final StringBuffer output = new StringBuffer();
	private volatile Process process;

	public ProcessOutputReader(ProcessBuilder builder) {
		super("ProcessOutputReader");
		this.builder = builder;
		setDaemon(true);
	}

	@Override
	public void run() {
		builder.redirectErrorStream(true);
		try {
			process = builder.start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
				String line;
				while ((line = reader.readLine()) != null) {
					output.append(line).append("\n");
				}
			}
		} catch (IOException e) {
			_log.error("Cannot execute " + builder.command(), e);
		}
	}

	/**
	 * The process (null until it has started) and the output read so far, never null.
	 */
	public ProcessResult getProcessResult() {
		ProcessResult res = new ProcessResult();
		res.process = process;
		res.result = output.toString();
		return res;
	}
}
