package com.torlelin.device.ios.connection;

import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.ios.IosDeviceModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the iOS connections that drive a device through UI automation scripts: the device id
 * and model, the alive state (guarded by a fair read-write lock), and the services, scripts and
 * device data that each kind of connection provides.
 */
public abstract class DeviceConnection {
	public static final Logger _log = LoggerFactory.getLogger(DeviceConnection.class);
	/**
	 * The timeout of a script sent through runCommand, in milliseconds.
	 */
	protected static final long COMMAND_TIMEOUT = 20000L;

	public final String deviceId;
	protected final IosDeviceModel model;
	protected ReadWriteLock stateLock = new ReentrantReadWriteLock(true);
	private boolean alive = false;
	/**
	 * The launch counter that is applied again after the connection is rebuilt; -1 while none is
	 * set.
	 */
	protected int launchCounter = -1;
	/**
	 * The display mode of an iPhone 6 model: 0 for other models, 1 for the iPhone 6 (6s), 2 for the
	 * iPhone 6 Plus (6s Plus).
	 */
	protected int iphone6Mode = 0;

	protected DeviceConnection(String deviceId, IosDeviceModel model) {
		this.deviceId = deviceId;
		this.model = model;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public IosDeviceModel getModel() {
		return model;
	}

	public boolean isAlive() {
		stateLock.readLock().lock();
		try {
			return alive;
		} finally {
			stateLock.readLock().unlock();
		}
	}

	public void setAlive(boolean alive) {
		stateLock.writeLock().lock();
		try {
			this.alive = alive;
		} finally {
			stateLock.writeLock().unlock();
		}
	}

	public void setIphone6Mode(int iphone6Mode) {
		this.iphone6Mode = iphone6Mode;
	}

	/**
	 * Keeps the counter, so that resetInstruments applies it again on the rebuilt connection.
	 */
	protected void applyLaunchCounter(int launchCounter) {
		this.launchCounter = launchCounter;
	}

	/**
	 * Runs a UI automation script with the default command timeout.
	 */
	public String runCommand(String script) {
		return runUiAutomationScript(script, COMMAND_TIMEOUT);
	}

	/**
	 * Reads a resource of the program, such as a bundled script, as UTF-8 text.
	 */
	protected String readResource(String path) throws IOException {
		try (InputStream in = DeviceConnection.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new IOException("Resource not found: " + path);
			}
			return IOUtils.toString(in, "UTF-8");
		}
	}

	/**
	 * Starts the services that the device's permissions and configuration call for.
	 */
	public abstract void startServices();

	/**
	 * Aborts initialization, or cleans up on shut-down.
	 */
	public abstract void close();

	/**
	 * Installs the automation agent on the device and returns its bundle id.
	 */
	protected abstract String installAgent();

	/**
	 * The bundle id of the application in front.
	 */
	public abstract String currentFrontMostApp();

	protected abstract String runUiAutomationScript(String script, long timeout);

	/**
	 * Rebuilds the connection; clean also resets the applications.
	 */
	protected abstract void resetInstruments(boolean clean);

	/**
	 * Called once the device is initialized.
	 */
	protected abstract void onInitialized();

	public abstract boolean checkPort(int port);

	public abstract String getLocalIp();

	public abstract String getDeviceLockStatus();

	public abstract String unlock(Map<String, Object> options);

	public abstract Map<UiAutomatorDeviceProp, String> getCarrierInfo();
}
