/*
 * Drains the emulator process's standard output line by line on whatever thread runs it, logging
 * each line at info level. A read failure ends the loop with a single warning.
 */
package com.torlelin.device.android.emulator;

import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Logs the output of the emulator process.
 */
final class ProcessOutputLogger implements Runnable {

	final Process process;

	ProcessOutputLogger(Process process) {
		this.process = process;
	}

	@Override
	public void run() {
		try {
			// Decodes with the platform default charset; the iterator blocks until a line arrives
			// and finishes when the process closes its output stream.
			final LineIterator iterator = IOUtils.lineIterator(process.getInputStream(), Charset.defaultCharset());
			while (iterator.hasNext()) {
				final String line = iterator.next();
				if (line != null) {
					EmulatorUtils._log.info(line);
				}
			}
		} catch (IllegalStateException ex) { // LineIterator wraps the IOException
			EmulatorUtils._log.warn("could not read process output for android sdk emulator", ex);
		}
	}
}
