/*
 * Holds a captured image with its device state and element tree. Width and height of -1 mean
 * unset.
 */
package com.torlelin.recorder;

import com.torlelin.image.tree.ElementTree;

import imagestudio.model.DeviceState;

import java.awt.image.BufferedImage;

public final class ImageData {
	public BufferedImage image;
	public DeviceState type;
	public ElementTree source = null;

	public int width = -1;
	public int height = -1;
}
