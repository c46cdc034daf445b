// Stand-in for the BlackBerry USB remote-control library (not served by Maven Central): the
// commands that the remote-control agent on the device takes over its channel.
package com.codewithcontent.experitest.mobileRemote.common;

import java.io.IOException;

public interface ExperitestRemoteComm {

	/** One touch: its kind ("fingerDown", "fingerUp", ...) and screen point. */
	interface TouchEvent {
		String getType();

		int getX();

		int getY();
	}

	void sendTouchEvent(TouchEvent[] events) throws IOException;

	void sendNavigationEvent(String type, int dx, int dy, int modifiers) throws IOException;

	void sendSwipeEvent(String type, int x1, int y1, int x2, int y2) throws IOException;

	void sendKeyEvent(int keyCode, int modifiers, String keyEvent) throws IOException;

	byte[] sendCommand(String command, byte[] data) throws IOException;

	byte[] getUIDump() throws IOException;

	byte[] getLocator(String locator) throws IOException;

	/** The screen in the given image type, or null when it could not be read. */
	byte[] getScreenshot(StringBuffer mimeType);

	void close();
}
