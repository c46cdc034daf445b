package com.torlelin.image;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * Hints that travel with a screen image as properties of the BufferedImage: a supplier puts them
 * into the property table the image is built with, and readers take them back from the image.
 * ROTATE_IN_LANDSCAPE set to false says the image already has the orientation it is shown in.
 */
public enum ImageHint {
	ROTATE_IN_LANDSCAPE("rotateInLandscape");

	private final String key;

	ImageHint(String key) {
		this.key = key;
	}

	public void putIntoHashtable(Hashtable<String, Object> properties, Object value) {
		properties.put(key, value);
	}

	/**
	 * The value of the hint on the image, or null when the image doesn't carry it.
	 */
	public Object getFromImage(BufferedImage image) {
		Object value = image.getProperty(key);
		return value == Image.UndefinedProperty ? null : value;
	}
}
