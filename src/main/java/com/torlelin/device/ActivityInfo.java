/*
 * Holds facts about one activity as a plain mutable bean: class, title, id, bounds, size, layer
 * count, version code, target SDK and package name, plus whether the keyboard is open. The setters
 * for title, version code, target SDK and package name are package-private, so only this package
 * can fill them in. Two helpers derive a short activity name and a package from the activity class
 * string.
 */
package com.torlelin.device;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.regex.Pattern;

public class ActivityInfo {

	private boolean keyboardOpen = false;
	private String activityClass = null;
	private String activityTitle = null;
	private String id = null;
	private Rectangle bounds = null;
	private Dimension size = null;
	/**
	 * -1 marks a layer count that was never set.
	 */
	private int layers = -1;
	private String versionCode = null;
	private String targetSdk = null;
	private String packageName = null;

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Leaves out id, size, keyboard state and package name; null fields print as "null".
		sb.append("{").append("activityClass: ").append(activityClass).append(", activityTitle: ").append(activityTitle)
				.append(", bounds: ").append(bounds).append(", layers: ").append(layers).append(", versionCode: ")
				.append(versionCode).append(", targetSdk: ").append(targetSdk).append("}");
		return sb.toString();
	}

	/**
	 * Returns the text after the last dot of the activity class, e.g. "com.a/.Main" splits into
	 * "com", "a/", "Main" and gives "Main"; null when the class is null or has no dot.
	 */
	public String getActivityName() {
		String activityName = null;
		if (getActivityClass() == null || !getActivityClass().contains("."))
			return activityName;

		String[] tokens = getActivityClass().split(Pattern.quote("."));
		activityName = tokens[tokens.length - 1];
		return activityName;
	}

	/**
	 * Takes the part before the first "/", so "com.a/.Main" gives "com.a"; without a slash the
	 * whole class string, possibly null, is returned.
	 */
	String getPackage() {
		if (getActivityClass() != null && getActivityClass().contains("/"))
			return getActivityClass().split(Pattern.quote("/"))[0];

		return getActivityClass();
	}

	public boolean isKeyboardOpen() {
		return keyboardOpen;
	}

	public void setKeyboardOpen(boolean keyboardOpen) {
		this.keyboardOpen = keyboardOpen;
	}

	public String getActivityClass() {
		return activityClass;
	}

	public void setActivityClass(String activityClass) {
		this.activityClass = activityClass;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	void setActivityTitle(String activityTitle) {
		this.activityTitle = activityTitle;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	public Dimension getSize() {
		return size;
	}

	public void setSize(Dimension size) {
		this.size = size;
	}

	public void setLayers(int layers) {
		this.layers = layers;
	}

	void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	void setTargetSdk(String targetSdk) {
		this.targetSdk = targetSdk;
	}

	public String getPackageName() {
		return packageName;
	}

	void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
