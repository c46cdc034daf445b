// Stand-in for the BlackBerry USB remote-control library (not served by Maven Central): one touch
// event as the remote-control channel sends it.
package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;

public class TouchEventImpl implements ExperitestRemoteComm.TouchEvent {
	private final String type;
	private final int x;
	private final int y;

	public TouchEventImpl(String type, int x, int y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public String getType() {
		return type;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
