package com.torlelin.utils;

import imagestudio.model.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Folders of the program's own resources under its data folder, and temporary files.
 */
public final class ResourceDirs {

	private ResourceDirs() {
	}

	/**
	 * The folder data/name/sub, made when missing; fallback when it cannot be made (may be null).
	 */
	public static File getResourceDir(String name, String sub, File fallback) {
		File dir = new File(AppSettings.getDataDir(), name);
		if (sub != null && !sub.isEmpty()) {
			dir = new File(dir, sub);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return fallback;
		}
		return dir;
	}

	/**
	 * A new empty folder in the system's temporary folder.
	 */
	public static File createTempDir() {
		try {
			return Files.createTempDirectory("res").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A new empty file in the system's temporary folder.
	 */
	public static File createTempFile() {
		try {
			return Files.createTempFile("res", ".tmp").toFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The program's own temporary folder.
	 */
	public static File getTempDir() {
		return TempFileManager.getInstance().getProductDir();
	}

	/**
	 * A new temporary file in the program's temporary folder that a device log is downloaded into;
	 * it is removed when the program ends.
	 */
	public static File getDeviceLogFile() {
		return TempFileManager.getInstance().getOrCreateTempFile("device", ".log", null, true);
	}
}
