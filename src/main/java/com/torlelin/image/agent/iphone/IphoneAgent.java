/*
 * Base for iPhone agents that share a socket. The public touch methods first map screen points
 * through toDeviceCoords and then call the abstract sendTouch methods, reporting an IOException as
 * false. pressAt, moveTo and releaseAt pass their points unchanged and rethrow as
 * UncheckedIOException. The remaining overrides forward to the agent's own abstract methods:
 * getLanguage for screens, getAppInfo for ids and closeApplication for refreshState.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.AppInfoEndpoint;
import com.torlelin.device.AppInfoKey;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;

public abstract class IphoneAgent extends SocketDeviceBase {
	/**
	 * closed() reports true while this is null or after it has been closed.
	 */
	public Socket socket;

	public abstract boolean tapElement(HardwareKey hardwareKey);

	public abstract boolean longPressElement(HardwareKey hardwareKey);

	public abstract boolean sendKey(KeyEvent e);

	public abstract boolean releaseKey(KeyEvent e);

	public abstract void sendTouchBegin(int x, int y) throws IOException;

	public abstract void sendTouchEnd(int x, int y) throws IOException;

	public abstract void sendTouchMove(int x, int y) throws IOException;

	public abstract int getAgentInstrumentationVersion();

	public abstract Snapshot getLanguage(boolean refresh);

	public abstract Dimension getPreferredSize();

	/**
	 * IosDeviceAgent also divides the rotated point by its model's factor in sendTouchBegin.
	 */
	public final boolean touchDown(int x, int y) {
		try {
			Point p = toDeviceCoords(new Point(x, y));
			sendTouchBegin(p.x, p.y);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public final boolean touchUp(int x, int y) {
		try {
			Point p = toDeviceCoords(new Point(x, y));
			sendTouchEnd(p.x, p.y);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public final boolean touchMove(int x, int y) {
		try {
			Point p = toDeviceCoords(new Point(x, y));
			sendTouchMove(p.x, p.y);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Press, move and release at a point that is already in device coordinates, as a touch
	 * recording replays them.
	 */
	@Override
	public void pressAt(int x, int y) {
		try {
			sendTouchBegin(x, y);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void moveTo(int x, int y) {
		try {
			sendTouchMove(x, y);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void releaseAt(int x, int y) {
		try {
			sendTouchEnd(x, y);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public abstract boolean isLandscape();

	public final Point toDeviceCoords(Point p) {
		Point device = new Point(p);
		// In landscape the point is turned: with screen height 960, (100, 200) becomes (760, 100).
		if (isLandscape()) {
			int y = device.y;
			device.y = device.x;
			device.x = getScreenHeight() - y;
		}
		return device;
	}

	public abstract int getScreenHeight();

	public abstract void closeApplication();

	/**
	 * Leaves the application in front, as closeApplication does.
	 */
	@Override
	public void refreshState() {
		closeApplication();
	}

	/**
	 * The version of the agent on the device, as getAgentInstrumentationVersion gives it.
	 */
	@Override
	public int getInstrumentationVersion() {
		return getAgentInstrumentationVersion();
	}
	
	public boolean closed() {
		if (socket == null || socket.isClosed()) return true;
		return false;
	}
	
	public abstract void close();

	public abstract String getAppInfo(AppInfoEndpoint param);

	/**
	 * The same app information, asked for by the key that the device controllers use.
	 */
	@Override
	public String getDeviceId(AppInfoKey key) {
		// The key's name must also be an AppInfoEndpoint constant, or Enum.valueOf throws
		// IllegalArgumentException.
		return getAppInfo(AppInfoEndpoint.valueOf(key.name()));
	}

	/**
	 * The agent's current screen, as its captures give it.
	 */
	@Override
	public Screen captureFrame(boolean refresh) {
		return getLanguage(refresh);
	}

	@Override
	public DeviceScreen getDeviceScreen(boolean forCapture) {
		Snapshot screen = getLanguage(forCapture);
		// A null snapshot gives a null screen; otherwise its image, index and name are wrapped
		// together with this agent.
		return screen == null ? null : new DeviceScreen(screen.image, screen.index, this, screen.name);
	}

}
