/*
 * Declares one method that returns an ImageInfo for a given timeout.
 */
package com.torlelin.device.android;

public interface ImageProvider {
	public ImageInfo getImage(long timeOut);
}
