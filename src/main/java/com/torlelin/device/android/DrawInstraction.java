package com.torlelin.device.android;

import java.awt.image.BufferedImage;

/**
 * One piece of a screen frame: where it goes (x, y), its size in pixels, where its encoded bytes
 * lie in the frame's data (offset_in_bytes, size), whether it is unchanged from the last frame
 * (same), and the bytes and decoded image once read. The device sends it as JSON inside a
 * {@link ScreenDraw}; the decoded image is not sent.
 */
public class DrawInstraction {
	private int x;
	private int y;
	private int width = -1;
	private int height = -1;
	private int size;
	private int offset_in_bytes;
	private boolean same = false;
	private byte[] data;
	private transient BufferedImage image;

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getOffset_in_bytes() {
		return offset_in_bytes;
	}

	public void setOffset_in_bytes(int offset_in_bytes) {
		this.offset_in_bytes = offset_in_bytes;
	}

	public boolean isSame() {
		return same;
	}

	public void setSame(boolean same) {
		this.same = same;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public BufferedImage getImage() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}
}
