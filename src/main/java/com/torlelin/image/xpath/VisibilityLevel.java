/*
 * Maps visibility level text onto the enum constants.
 */
package com.torlelin.image.xpath;

import com.torlelin.image.agent.InternalException;

public enum VisibilityLevel {
	
	FULL,CENTER,NONE,LEGACY_MODE; 
	
	/**
	 * Null, empty or legacy_mode text gives LEGACY_MODE, and other names match regardless of case.
	 * Unknown text throws InternalException with the code USER_INPUT_ERROR.
	 */
	public static VisibilityLevel getLevel(String level) {
		if (null == level || "".equals(level) || LEGACY_MODE.toString().equalsIgnoreCase(level)) {
			return LEGACY_MODE;
		} else if (FULL.toString().equalsIgnoreCase(level)) {
			return FULL;
		} else if (CENTER.toString().equalsIgnoreCase(level)) {
			return CENTER;		
		} else if (NONE.toString().equalsIgnoreCase(level)) {
			return NONE;
		} else {
			throw new InternalException(null, "unsupported visibility level " + level, "USER_INPUT_ERROR");
		}
	}	
	
}
