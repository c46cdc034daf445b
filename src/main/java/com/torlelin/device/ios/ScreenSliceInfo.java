/*
 * Holds one frame's metadata: size, quality, index, orientation, a reset flag, a reset instruction
 * and the draw segments. Each field is read and written through its own accessor, and no setter
 * checks or derives anything from another field.
 */
package com.torlelin.device.ios;

import com.torlelin.device.android.DrawInstraction;

/**
 * Frame metadata holder; the numeric fields stay -1 until set.
 */
public class ScreenSliceInfo {

    /**
     * Null until setSegments is called, so getSegments can return null.
     */
    private DrawInstraction[] segments;
    private DrawInstraction resetInstruction;
    
    private boolean reset = false;
    /**
     * Stored apart from segments and never derived from segments.length, so a caller setting one
     * must keep the other in step.
     */
    private int segmentCount = 0;
    private int width = -1;
    private int height = -1;
    private int quality = -1;
    private int index = -1;
    private int orientation = -1;
    
    public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
	}


	/**
	 * Private, so code outside this class can only read orientation.
	 */
	private void setOrientation(int orientation) {
		this.orientation = orientation;
	}


	public int getOrientation() {
		return orientation;
	}


	public int getWidth() {
        return width;
    }

    /**
     * Depends only on resetInstruction being present, not on the reset flag; the two are set
     * separately.
     */
    public boolean isResetIOS() {
        return resetInstruction != null;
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


    public DrawInstraction[] getSegments() {
        return segments;
    }


    /**
     * Keeps the caller's array reference, so later changes to that array show through getSegments.
     */
    public void setSegments(DrawInstraction[] segments) {
        this.segments = segments;
    }


    public int getQuality() {
        return quality;
    }


    /**
     * Any int is stored as given; no range is enforced here.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }


    public DrawInstraction getResetInstruction() {
        return resetInstruction;
    }


    public void setResetInstruction(DrawInstraction resetInstruction) {
        this.resetInstruction = resetInstruction;
    }
    
    
}
