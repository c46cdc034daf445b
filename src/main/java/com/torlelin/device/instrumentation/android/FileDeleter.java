package com.torlelin.device.instrumentation.android;

import java.io.File;

/**
 * Deletes the given files and directories on its own thread, quietly: missing or null entries are
 * skipped and failures are only logged (see InstrumentationUtils.deleteFiles).
 */
public class FileDeleter extends Thread {
	private final File[] files;

	public FileDeleter(String name, File[] files) {
		super(name);
		this.files = files;
	}

	@Override
	public void run() {
		InstrumentationUtils.deleteFiles(files);
	}
}
