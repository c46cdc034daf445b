/*
 * Maps orientation strings to constants, either by lowercase name ignoring case or by braced
 * uppercase key, and gives the opposite of portrait or landscape.
 */
package com.torlelin.device;

public enum Orientation {

    PORTRAIT( "{PORTRAIT}","portrait" ),
    LANDSCAPE( "{LANDSCAPE}","landscape" ),
    AUTO_ROTATE( "{AUTO_ROTATE}", "auto_rotate" );

	private final String keyName;

    private final String name;

	Orientation(String keyName, String name) {
		this.name = name;
		this.keyName = keyName;
	}

    public boolean equals(String value) {
		return value == null ? false : value.equalsIgnoreCase(name );
    }

	public boolean equalsKey(String value) {
		// Only the input is uppercased, so the braces must be present, e.g. "{landscape}" matches
		// LANDSCAPE.
		return value == null ? false : value.toUpperCase().equals(keyName);
	}

	public final String getName() {
		return name;
	}
	
	public final String getKeyName(){ return keyName; }
	
	/**
	 * Compares names only, so null, unknown text or a key such as "{PORTRAIT}" all yield
	 * AUTO_ROTATE.
	 */
	public static Orientation getOrientation(String s){
		if (PORTRAIT.equals(s)){
			return PORTRAIT;
		}else if (LANDSCAPE.equals(s)){
			return LANDSCAPE;
		}else {
			return AUTO_ROTATE;
		}
	}
	
	public Orientation opposite(){
		switch (this) {
		case LANDSCAPE:
			return PORTRAIT;
		case PORTRAIT:
			return LANDSCAPE;

		default:
			return this;
		}
	}
	
	public boolean isLandscape(){
		return LANDSCAPE.equals(name);
	}
	
	public boolean isAutoRotate(){
		return AUTO_ROTATE.equals(name);
	}
}
