package com.torlelin.cloudagent.device;

import com.torlelin.cloudagent.device.ws.ScreenDataDTO;
import com.torlelin.device.android.ImageInfo;

/**
 * Receives the screen frames of a device while it listens.
 */
public interface ScreenListener {

	void startListening();

	void newScreen(ScreenDataDTO data);

	void stopListening();

	/**
	 * The next decoded screen, waiting up to timeout ms; null when none came.
	 */
	ImageInfo getImage(long timeout);
}
