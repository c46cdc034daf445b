package com.torlelin.device;

/**
 * Represents the different orientations of {@link Device}
 * 
 *
 */
public enum Orientation {
	PORTRAIT("{PORTRAIT}","portrait"), LANDSCAPE("{LANDSCAPE}","landscape"), AUTO_ROTATE("{AUTO_ROTATE}","auto_rotate");

	private final String keyName;
	private final String name;

	Orientation(String keyName,String name) {
		this.name = name;
		this.keyName = keyName;
	}

	/**
	 * This overloads Object.equals rather than overriding it. It compares a plain name ignoring
	 * case, so "Portrait" matches PORTRAIT.
	 */
	public boolean equals(String stringValue) {
		return stringValue == null ? false : stringValue.equalsIgnoreCase(name);
	}
	
	/**
	 * The input is upper-cased and must include the braces, e.g. "{portrait}" matches.
	 */
	public boolean equalsKey(String keyValue) {
		return keyValue == null ? false : keyValue.toUpperCase().equals(keyName);
	}

	public final String getName() {
		return name;
	}

	public final String getKeyName() {
		return keyName;
	}

	/**
	 * Anything unrecognised, including null, maps to AUTO_ROTATE.
	 */
	public static Orientation getOrientation(String orientationName) {
		if (PORTRAIT.equals(orientationName)) {
			return PORTRAIT;
		}
		if (LANDSCAPE.equals(orientationName)) {
			return LANDSCAPE;
		}
		return AUTO_ROTATE;
	}

	/**
	 * Returns the opposite orientation. If the current orientation is
	 * {@link #AUTO_ROTATE}, the same orientation will be returned
	 * 
	 * @return the opposite orientation
	 */
	public Orientation opposite() {
		switch (this) {
		case PORTRAIT:
			return LANDSCAPE;
		case LANDSCAPE:
			return PORTRAIT;
		default:
			return this;
		}
	}

	public boolean isLandscape() {
		return LANDSCAPE.equals(name);
	}

	public boolean isAutoRotate() {
		return AUTO_ROTATE.equals(name);
	}

}
