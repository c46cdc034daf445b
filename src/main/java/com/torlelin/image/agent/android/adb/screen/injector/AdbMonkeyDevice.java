package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.monkeyrunner.MonkeyManager;
import com.android.monkeyrunner.MyMonkeyDevice;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.device.android.PortForwarder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * A monkey device over adb: starts the device's "monkey --port" server with a shell command that
 * runs on its own thread, forwards its port and talks to it through a MonkeyManager. Shell
 * commands go to the adb device.
 */
class AdbMonkeyDevice extends MyMonkeyDevice {

	private static final Logger _log = Logger.getLogger(AdbMonkeyDevice.class);
	private static final int MONKEY_PORT = 12345;
	private static final String FORWARD_NAME = "monkey";

	private final AndroidDevice androidDevice;
	private final PortForwarder deviceBridge;

	/**
	 * Gives up with an IOException when no connection to the monkey server is made within timeout
	 * ms.
	 */
	AdbMonkeyDevice(AndroidDevice androidDevice, PortForwarder deviceBridge, int timeout) throws IOException {
		super(connect(androidDevice, deviceBridge, timeout));
		this.androidDevice = androidDevice;
		this.deviceBridge = deviceBridge;
	}

	private static MonkeyManager connect(final AndroidDevice androidDevice, PortForwarder deviceBridge, int timeout)
			throws IOException {
		Thread server = new Thread("monkey server " + androidDevice.getSerialNumber()) {
			@Override
			public void run() {
				try {
					// monkey prints nothing while it serves, so the command has no output timeout
					androidDevice.executeShell("monkey --port " + MONKEY_PORT, 0);
				} catch (Exception e) {
					_log.warn("monkey server ended: " + e.getMessage());
				}
			}
		};
		server.setDaemon(true);
		server.start();
		InetSocketAddress address = deviceBridge.openForward(-1, MONKEY_PORT, FORWARD_NAME);
		long end = System.currentTimeMillis() + timeout;
		Exception last = null;
		do {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new IOException("Interrupted while waiting for monkey", e);
			}
			try {
				Socket socket = deviceBridge.connect(address, timeout);
				if (socket != null) {
					return new MonkeyManager(socket);
				}
			} catch (Exception e) {
				last = e;
			}
		} while (System.currentTimeMillis() < end);
		throw new IOException("Could not connect to monkey on " + address, last);
	}

	@Override
	public String shell(String command, int timeout) {
		return androidDevice.executeShell(command, timeout);
	}

	@Override
	public void dispose() {
		super.dispose();
		try {
			deviceBridge.removeForward(FORWARD_NAME);
		} catch (Exception e) {
			_log.warn("Failed to remove the monkey forward", e);
		}
	}
}
