package com.torlelin.device.ios.profile;

/**
 * How signed ipa files of an application are kept apart: SINGLE_VERSION_FOR_APP names them by the
 * application's numeric version.
 */
public enum SigningMode {
	SINGLE_VERSION_FOR_APP
}
