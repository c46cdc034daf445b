// Stand-in for the BlackBerry USB remote-control library (not served by Maven Central): the
// remote-control commands, written as "name?key=value&..." requests (the form of the program's
// own "launchApp?name=..." command) and sent over the USB channel to the device with the given
// PIN. Opening fails when the channel can't be opened (see ExperitestUsbChannelImpl).
package com.codewithcontent.experitest.mobileRemote.windows.bbusb;

import com.codewithcontent.experitest.mobileRemote.common.ExperitestRemoteComm;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ExperitestRemoteCommImpl implements ExperitestRemoteComm {
	private final ExperitestUsbChannelImpl channel;

	public ExperitestRemoteCommImpl(long pin, String password) throws IOException {
		this.channel = new ExperitestUsbChannelImpl(pin);
		request("connect?password=" + encode(password), null);
	}

	public void sendTouchEvent(TouchEvent[] events) throws IOException {
		for (TouchEvent event : events) {
			request("touch?type=" + encode(event.getType()) + "&x=" + event.getX() + "&y=" + event.getY(), null);
		}
	}

	public void sendNavigationEvent(String type, int dx, int dy, int modifiers) throws IOException {
		request("navigation?type=" + encode(type) + "&dx=" + dx + "&dy=" + dy + "&modifiers=" + modifiers, null);
	}

	public void sendSwipeEvent(String type, int x1, int y1, int x2, int y2) throws IOException {
		request("swipe?type=" + encode(type) + "&x1=" + x1 + "&y1=" + y1 + "&x2=" + x2 + "&y2=" + y2, null);
	}

	public void sendKeyEvent(int keyCode, int modifiers, String keyEvent) throws IOException {
		request("key?event=" + encode(keyEvent) + "&code=" + keyCode + "&modifiers=" + modifiers, null);
	}

	public byte[] sendCommand(String command, byte[] data) throws IOException {
		return request(command, data);
	}

	public byte[] getUIDump() throws IOException {
		return request("uiDump", null);
	}

	/** The locator travels as the request's data, so its JSON needs no escaping. */
	public byte[] getLocator(String locator) throws IOException {
		return request("locator", locator.getBytes(StandardCharsets.UTF_8));
	}

	public byte[] getScreenshot(StringBuffer mimeType) {
		try {
			return request("screenshot?type=" + encode(mimeType.toString()), null);
		} catch (IOException e) {
			return null;
		}
	}

	public void close() {
		channel.close();
	}

	private byte[] request(String command, byte[] data) throws IOException {
		return channel.request(command, data);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
