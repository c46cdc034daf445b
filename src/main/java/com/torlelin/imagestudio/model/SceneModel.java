package com.torlelin.imagestudio.model;

import java.io.File;

/**
 * A captured scene: the screen image of a device and, where the device gave one, its element
 * dump, kept as files in the scene's folder. SceneStore saves the scene's description there.
 */
public class SceneModel {
	private final String name;
	private final File folder;
	private final File imageFile;
	private final File dumpFile;
	private final long captureTime;

	/**
	 * @param dumpFile null when the scene holds no element dump
	 */
	public SceneModel(String name, File folder, File imageFile, File dumpFile, long captureTime) {
		this.name = name;
		this.folder = folder;
		this.imageFile = imageFile;
		this.dumpFile = dumpFile;
		this.captureTime = captureTime;
	}

	/** The name of the device (or screen) the scene was captured from. */
	public String getName() {
		return name;
	}

	public File getFolder() {
		return folder;
	}

	public File getImageFile() {
		return imageFile;
	}

	public File getDumpFile() {
		return dumpFile;
	}

	/** When the scene was captured, in ms since the epoch. */
	public long getCaptureTime() {
		return captureTime;
	}
}
