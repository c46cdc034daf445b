/*
 * Names the screen orientations, each with a braced key name and a lowercase name, and offers
 * case-insensitive matching, parsing and flipping.
 */
package com.torlelin.device;

public enum ScreenOrientation {
	PORTRAIT("{PORTRAIT}", "portrait"), 
	LANDSCAPE("{LANDSCAPE}", "landscape"), 
	AUTO_ROTATE("{AUTO_ROTATE}", "auto_rotate");

	private final String keyName;
	private final String name;

	ScreenOrientation(String keyName, String name) {
		this.name = name;
		this.keyName = keyName;
	}

	/**
	 * Overload rather than an override of Object.equals; compares the lowercase name ignoring
	 * case.
	 */
	public boolean equals(String name) {
		return name == null ? false : name.equalsIgnoreCase(this.name);
	}

	public boolean matchesKeyName(String name) {
		// Uppercases the input first, so "{portrait}" matches PORTRAIT.
		return name == null ? false : name.toUpperCase().equals(keyName);
	}

	public final String getName() {
		return name;
	}

	public final String getKeyName() {
		return keyName;
	}

	public static ScreenOrientation fromString(String origName) {
		if (PORTRAIT.equals(origName))
			return PORTRAIT;
		if (LANDSCAPE.equals(origName))
			return LANDSCAPE;
		// Any other input, including null, yields AUTO_ROTATE.
		return AUTO_ROTATE;
	}	
	
	public ScreenOrientation opposite() { 
		switch(this) { 
        case PORTRAIT: return LANDSCAPE;
        case LANDSCAPE: return PORTRAIT;
        // AUTO_ROTATE has no opposite and returns itself.
        default: return this;	
	} 
	} 
}
