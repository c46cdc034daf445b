package com.torlelin.image.agent.iphone;

import com.torlelin.device.AppInfoEndpoint;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.InputController;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;

/**
 * Base for iOS agents. It turns client touch coordinates into device coordinates and reports I/O
 * failures as false.
 */
public abstract class IphoneAgent extends InputController {

	public abstract void sendTouchBegin(int x, int y) throws IOException;

	public abstract void sendTouchEnd(int x, int y) throws IOException;

	public abstract void sendTouchMove(int x, int y) throws IOException;

	public abstract int getSendRateLimit();

	@Override
	public abstract Snapshot getLanguage(boolean refresh);

	public abstract Dimension getPreferredSize();

	/**
	 * Returns false instead of throwing when the send fails.
	 */
	@Override
	public final boolean touchDown(int x, int y) {
		try {
			Point p = toDeviceCoords(new Point(x, y));
			sendTouchBegin(p.x, p.y);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public final boolean touchUp(int x, int y) {
		try {
			Point p = toDeviceCoords(new Point(x, y));
			sendTouchEnd(p.x, p.y);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public final boolean drag2(int x, int y) {
		try {
			Point p = toDeviceCoords(new Point(x, y));
			sendTouchMove(p.x, p.y);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public abstract boolean isLandscape();

	/**
	 * In landscape, the point is rotated using the screen height. For example, with height 960,
	 * (100,200) becomes (760,100). Portrait points are copied unchanged.
	 */
	public final Point toDeviceCoords(Point p) {
		Point device = new Point(p);
		if (isLandscape()) {
			int y = device.y;
			device.y = device.x;
			device.x = getScreenHeight() - y;
		}
		return device;
	}

	public abstract int getScreenHeight();

	public abstract void closeApplication();
	
	public boolean closed() {
		// A null or closed socket counts as closed.
		if (socket == null || socket.isClosed()) return true;
		return false;
	}
	
	public abstract void close();

	public abstract String getAppInfo(AppInfoEndpoint param);

}
