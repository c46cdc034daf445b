/*
 * Mutable holder for stream parameters: quality, width, height, rate and threshold, each a plain
 * int with a getter and a setter and no range checks.
 */
package com.torlelin.device;

public class StreamSettings {
	int quality;
	int width;
	int height;
	int rate;
	int threshold;

	public StreamSettings(int quality, int width, int height, int rate , int threshhold){
		this.quality = quality;
		this.width = width;
		this.height = height;
		this.rate = rate;
		// The constructor's threshhold parameter fills the threshold field.
		this.threshold = threshhold;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

}
