package com.torlelin.image.agent;

import com.torlelin.imagestudio.model.SceneModel;

import imagestudio.StudioInstance;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Reads the image of the scene that a studio instance shows.
 */
final class SceneImageUtil {
	private static final Logger log = Logger.getLogger(SceneImageUtil.class);

	private SceneImageUtil() {
	}

	/** Null without an instance, without a scene, or when the image cannot be read. */
	static BufferedImage getImage(StudioInstance instance) {
		SceneModel scene = instance == null ? null : instance.getCurrentScene();
		if (scene == null || scene.getImageFile() == null) {
			return null;
		}
		try {
			return ImageIO.read(scene.getImageFile());
		} catch (IOException e) {
			log.warn("Could not read the scene image " + scene.getImageFile(), e);
			return null;
		}
	}
}
