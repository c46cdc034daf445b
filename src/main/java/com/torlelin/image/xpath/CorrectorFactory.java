/*
 * Picks a LocatorCorrector by device type. Android and the iOS and WP8 types get real correctors,
 * and any other type gets a lambda that returns the locator unchanged.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.LanguageProperties;

public class CorrectorFactory {

	private CorrectorFactory() {
	}

	public static LocatorCorrector create(DeviceType t, LanguageProperties lps) {
		LocatorCorrector corrector;
		switch (t) {
		case ANDROID:
			corrector = new AndroidLocatorCorrector(lps);
			break;
		case IOS_APP:
		case IOS:
		case WP8:
			corrector = new BaseLocatorCorrector(lps);
			break;
		default:
			corrector = (x, y, z) -> y;
			break;
		}
		return corrector;
	}

}
