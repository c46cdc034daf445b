package com.torlelin.uiautomator.test.monitor;

/**
 * The Android version facts that battery monitoring depends on.
 */
public interface IBuildQuery {

	int getSdkVersion(Object device);

	int getVersionCodeOfO();

	int getVersionCodeOfKitkat();
}
