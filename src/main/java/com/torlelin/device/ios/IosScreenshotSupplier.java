/*
 * Gives out one screen supplier per device. A registered supplier is reused while it is alive;
 * otherwise a new one is created and connected. Connecting parses the agent address as host:port
 * and starts the base stream with a new IosScreenshotSession, and any failure is rethrown as a
 * RuntimeException.
 */
package com.torlelin.device.ios;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance per DeviceInfoImpl in INSTANCES, guarded by the class lock. The session's
 * closed() removes the entry under that same lock.
 */
public class IosScreenshotSupplier extends ValeriaScreenSupplier implements ScreenStreamListenerApi {
	static final Map<DeviceInfoImpl, IosScreenshotSupplier> INSTANCES = new HashMap<>();

	ScreenListener listener;

	public static IosScreenshotSupplier forDevice(DeviceInfoImpl deviceInfo, Dimension alreadyRotatedBy) {
		IosScreenshotSupplier instance;
		synchronized (IosScreenshotSupplier.class) {
			instance = INSTANCES.get(deviceInfo);
			if (instance != null && instance.isReady()) {
				return instance;
			}
			// The new instance is registered before connect runs, and connect runs outside the
			// class lock.
			instance = new IosScreenshotSupplier();
			INSTANCES.put(deviceInfo, instance);
		}
		instance.connect(deviceInfo, alreadyRotatedBy);
		return instance;
	}

	private IosScreenshotSupplier() {
	}

	@Override
	public void setQuality(int quality) {
		log.warn("setImageQuality method not implemented");
	}

	private synchronized void connect(DeviceInfoImpl deviceInfo, Dimension alreadyRotatedBy) {
		IosScreenshotSession session = new IosScreenshotSession(this, deviceInfo);
		try {
			log.debug("Initializing ValeriaScreenshotSupplierNew for device " + deviceInfo.getSerialNumber());
			session.started();
			// Text after a second colon is ignored. A missing or non-numeric port throws, and the
			// catch below handles it.
			String [] connection = deviceInfo.getAgentAddress().split(":");
			remotePort = Integer.parseInt(connection[1]);
			host = connection[0];
			super.start(session, session, session, alreadyRotatedBy);
			session.finished();
			log.debug("Finished initializing ValeriaScreenshotSupplierNew for device " + deviceInfo.getSerialNumber());
		} catch (Exception e) {
			session.error(e);
			log.error("Could not connect to device on " + deviceInfo.getAgentAddress(), e);
			// The caught exception is logged here and is not attached as the cause.
			throw new RuntimeException("Could not create connection to device screen");
		}
	}

	@Override
	public synchronized void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isReady() {
		return isAlive();
	}
}
