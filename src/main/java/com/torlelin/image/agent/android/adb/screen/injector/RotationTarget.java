package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.image.Rotation;

/**
 * What shows the screen of an Android device and is told by the orientation manager how to turn
 * the captured frames in portrait and in landscape.
 */
public interface RotationTarget {

	void setPortraitTransformation(Rotation transformation);

	void setLandscapeTransformation(Rotation transformation);
}
