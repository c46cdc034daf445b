package com.torlelin.device.ios;

import com.torlelin.image.agent.InternalException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an iOS version string into a double, so "14.2.1" becomes 14.21 and "14.10" equals "14.1".
 * Null, empty or non-numeric input returns 0.
 */
public class IosVersionParser {

	private static Logger _log = LoggerFactory.getLogger(IosVersionParser.class);

	/**
	 * Returns the iOS version number as double, keeping only the first dot.
	 * Returns 0 if the version is null or cannot be parsed.
	 */
	public static double parseVersion(String versionNumber){
		try{
			
			if (versionNumber == null) {
				_log.debug("Failed to parse the iOS version number, version is null, will return 0");
				return 0;
			}else{
				StringBuilder builder = new StringBuilder();
				char[] chars = versionNumber.toCharArray();
				// Flag to indicate that the dot-character was found
				boolean dotFound = false;
				for (char c : chars) {
					if (c == '.') {
						// Dots after the first are dropped, not kept as separators, so the digits
						// that follow join the fraction.
						if (!dotFound) {	// Look for dot-characters only once
							dotFound = true;
							builder.append(c);
						}
					}
					else if (!Character.isDigit(c)) {
						// This is caught below, so any letter or space gives 0 and an error log.
						throw new InternalException(null, "iOS version number " + versionNumber + " must contain only dots and digits", "INTERNAL_ERROR");
					}
					else {
						builder.append(c);
					}
				}
				
				// An empty or dot-only builder makes parseDouble throw, and the result is 0.
				return Double.parseDouble(builder.toString());
			}
		}catch(Exception e){
			_log.error("Failed to parse the iOS version number (" + versionNumber + "), will return 0", e);
			return 0;
		}
	}
	
}
