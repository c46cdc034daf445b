/*
 * Plain value holder for quality, width, height, rate and frame count, all set in the constructor.
 * The fields are package-private, so same-package code can change them.
 */
package com.torlelin.device;

public class VideoSettings {
	int quality;
	int width;
	int height;
	int rate;
	int frameCount;

	public VideoSettings(int quality, int width, int height, int rate, int frameCount) {
		this.quality = quality;
		this.width = width;
		this.height = height;
		this.rate = rate;
		this.frameCount = frameCount;
	}

	public int getQuality() {
		return quality;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getRate() {
		return rate;
	}

	public int getFrameCount() {
		return frameCount;
	}

}
