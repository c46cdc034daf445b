package com.torlelin.imagecache;

/**
 * How a region of an image is fitted to a thumbnail.
 */
public enum ScaleMode {
	SHRINK,
	STRETCH,
	STRETCH_OR_CROP,
	STRETCH_OR_SHRINK
}
