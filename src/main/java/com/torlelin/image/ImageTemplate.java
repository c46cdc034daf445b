package com.torlelin.image;

import java.awt.image.BufferedImage;

/**
 * An image that is searched for on a screen, with the matcher it is searched with and the
 * similarity (threshold) in percent that a match needs. The matcher's prepared data is computed
 * on first use and kept until it is cleared; a matcher may also keep its own cached data here.
 */
public class ImageTemplate {

	private final String name;
	private final BufferedImage image;
	private final ImageMatcher matcher;
	private final int similarity;
	private final int transparentColor;
	private Object prepared;
	private Object cachedData;

	public ImageTemplate(String name, BufferedImage image, ImageMatcher matcher, int similarity, int transparentColor) {
		this.name = name;
		this.image = image;
		this.matcher = matcher;
		this.similarity = similarity;
		this.transparentColor = transparentColor;
	}

	public String getName() {
		return name;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

	public ImageMatcher getMatcher() {
		return matcher;
	}

	/** The similarity in percent that a match needs. */
	public int getSimilarity() {
		return similarity;
	}

	public int getThreshold() {
		return similarity;
	}

	/** The color (RGB) of the template's key pixels. */
	public int getTransparentColor() {
		return transparentColor;
	}

	/** The color that borders the image most, taken as its background. */
	public int getBackgroundRgb(BufferedImage image) {
		return ImageUtils.getDominantBorderColor(image);
	}

	/** The matcher's data for this template, prepared again after it was cleared. */
	public synchronized Object getPrepared() {
		if (prepared == null) {
			prepared = matcher.prepare(this);
		}
		return prepared;
	}

	public Object getPreparedData() {
		return getPrepared();
	}

	public synchronized void setPrepared(Object prepared) {
		this.prepared = prepared;
	}

	public synchronized Object getCachedData() {
		return cachedData;
	}

	public synchronized void setCachedData(Object cachedData) {
		this.cachedData = cachedData;
	}

	/** Sets the cached data; null drops it and the prepared data so the next search builds them again. */
	public synchronized void setCache(Object cache) {
		this.cachedData = cache;
		if (cache == null) {
			this.prepared = null;
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
