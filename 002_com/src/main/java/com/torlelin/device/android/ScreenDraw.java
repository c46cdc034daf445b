/*
 * Holds the data for one screen-draw frame: an array of draw instructions, an optional separate
 * reset instruction, a reset flag, a segment count, and the width, height, quality, index and
 * orientation of the frame. Callers fill it through the setters and read it back through the
 * getters, and no method changes any other field.
 */
package com.torlelin.device.android;

public class ScreenDraw {
	private DrawInstraction[] instractions;
	private DrawInstraction resetInstraction;
	private boolean reset = false;
	private int segmentCount = 0;
	private int width = -1;
	private int height = -1;
	private int quality = -1;
	/**
	 * Each int field starts at -1 and keeps that value until its setter is called, so -1 can be
	 * read as "not provided".
	 */
	private int index = -1; 
	private int orientation = -1;
	
	private static int previosImageWidth = -1;
	private static int previosImageHeight = -1;
	private static int pervisOrientation = -1;
	
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	private void setOrientation(int orientation) {
		this.orientation = orientation;
	}
	
	public int getOrientation() {
		return this.orientation;
	}
	
	public int getWidth() {
		return width;
	}

	/**
	 * Returns true whenever a reset instruction is stored, whatever the value of the reset flag.
	 * The reset flag and the reset instruction are set separately.
	 */
	public boolean isResetIOS() {
		if (resetInstraction!=null) {
			return true;
		}
		return false;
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

	public boolean isReset() {
		return reset;
	}



	public void setReset(boolean reset) {
		this.reset = reset;
	}



	public int getSegmentCount() {
		return segmentCount;
	}



	public void setSegmentCount(int segmentCount) {
		this.segmentCount = segmentCount;
	}



	public DrawInstraction[] getInstractions() {
		return instractions;
	}



	public void setInstractions(DrawInstraction[] instractions) {
		this.instractions = instractions;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	public DrawInstraction getResetInstraction() {
		return resetInstraction;
	}

	public void setResetInstraction(DrawInstraction resetInstraction) {
		this.resetInstraction = resetInstraction;
	}
	
}
