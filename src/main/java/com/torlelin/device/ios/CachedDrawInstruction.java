package com.torlelin.device.ios;

import com.google.gson.annotations.SerializedName;

/**
 * Paints the rectangle with the given uid at (x, y). Its image bytes are the range
 * [rectangleOffset, rectangleOffset + rectangleLength) of the slice data; an empty range means the
 * rectangle is taken from the cache.
 */
class CachedDrawInstruction {
	private int x;
	private int y;
	@SerializedName(value = "rectangleUid", alternate = { "rectangle_uid" })
	private int rectangleUid;
	@SerializedName(value = "rectangleOffset", alternate = { "rectangle_offset" })
	private int rectangleOffset;
	@SerializedName(value = "rectangleLength", alternate = { "rectangle_length" })
	private int rectangleLength;
	// Filled from the slice data after parsing, never read from the JSON.
	private transient byte[] data;

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getRectangleUid() {
		return rectangleUid;
	}

	public int getRectangleOffset() {
		return rectangleOffset;
	}

	public int getRectangleLength() {
		return rectangleLength;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
