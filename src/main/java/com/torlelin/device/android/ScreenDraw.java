/*
 * Mutable holder of per-frame drawing settings. These include dimensions, quality, scale rate,
 * orientation, index, segment count, an instruction array, an optional reset instruction, app
 * name, restrictions and a string map. Numeric fields start at -1 to mean unset, except rate,
 * which starts at 1. ScreenImageListener.decodeResetImage locks on an instance while it decodes
 * and caches the reset instruction's image.
 */
package com.torlelin.device.android;

import com.torlelin.logging.AppLogger;

import java.util.HashMap;

public class ScreenDraw implements Cloneable {

	private boolean reset = false;
	private DrawInstraction[] instractions;
	private int segmentCount = 0;
	private int width = -1;
	private int height = -1;
	private int quality = -1;
	private DrawInstraction resetInstraction;
	private int index = -1;
	private int orientation = -1;
	/**
	 * Integer scale factor applied to the decoded reset image; 1 skips resizing, and 2 turns a
	 * 360x640 image into 720x1280.
	 */
	private int rate = 1;
	private String currentApp = null;
	/**
	 * setData stores the caller's map itself, so later changes made through either reference are
	 * shared.
	 */
	private HashMap<String, String> data = new HashMap<String, String>();

	public boolean doesBearsScreenShot() {
		return bearsScreenShot;
	}

	public void setScreenShot(boolean bScreenShot) {
		this.bearsScreenShot = bScreenShot;
	}

	public String getRestrictActivity() {
		return restrictActivity;
	}

	public void setRestrictActivity(String restrictActivity) {
		this.restrictActivity = restrictActivity;
	}

	public String getRestrictAction() {
		return restrictAction;
	}

	public void setRestrictAction(String restrictAction) {
		this.restrictAction = restrictAction;
	}

	protected String restrictActivity = null;
	protected String restrictAction = null;
	/**
	 * Defaults to true, so an instance bears a screenshot unless setScreenShot(false) is called.
	 */
	protected boolean bearsScreenShot = true;

	public HashMap<String, String> getData() {
		return data;
	}

	public void setData(HashMap<String, String> data) {
		this.data = data;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public int getOrientation() {
		return orientation;
	}

	public int getWidth() {
		return width;
	}

	/**
	 * This depends only on whether a reset instruction is set, independent of the reset flag.
	 */
	public boolean isResetIOS() {
		return resetInstraction != null;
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

	public void setReset(boolean isReset) {
		this.reset = isReset;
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

	public int getRate() {
		return rate;
	}

	public void setRate(int rate) {
		this.rate = rate;
	}

	public String getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(String currentApp) {
		this.currentApp = currentApp;
	}

	/**
	 * Object.clone copies field references, so the clone shares the instruction array, reset
	 * instruction and data map with the original. Because the class implements Cloneable, the
	 * catch branch that logs and returns null should not be reached.
	 */
	public ScreenDraw shallowClone() {
		try {
			return (ScreenDraw) clone();
		} catch (CloneNotSupportedException e) {
			AppLogger.getLogger(ScreenDraw.class)
					.fatal("Failed to clone an instance of class ScreenDraw", e);
		}
		return null;
	}

	private String activity;

	public String getActivity() {
		return activity;
	}
}
