package com.torlelin.imagestudio.model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Saves a scene's description (name, capture time and the names of its image and dump files) as
 * scene.properties in the scene's folder, beside the files it names.
 */
public final class SceneStore {
	public static final String SCENE_FILE = "scene.properties";

	private SceneStore() {
	}

	/**
	 * @throws IOException when the description cannot be written
	 */
	public static File save(SceneModel scene) throws IOException {
		Properties properties = new Properties();
		if (scene.getName() != null) {
			properties.setProperty("name", scene.getName());
		}
		properties.setProperty("captureTime", Long.toString(scene.getCaptureTime()));
		properties.setProperty("image", scene.getImageFile().getName());
		if (scene.getDumpFile() != null) {
			properties.setProperty("dump", scene.getDumpFile().getName());
		}
		File file = new File(scene.getFolder(), SCENE_FILE);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "Scene");
		}
		return file;
	}
}
