/*
 * Per-device session that an IosScreenshotSupplier passes to its stream as connection, settings
 * and frame sink at once. The constructor reads the frame rate and the transition, window and
 * absorb settings from the device once. connect must run before getResponse or openSocket, since
 * it creates the client and socket factory they use. Images go to the owner's listener, and
 * closed() removes the owner from the per-device registry.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentTargetedSocketFactory;
import com.torlelin.cloudagent.api.IosScreenClient;
import com.torlelin.cloudagent.api.IosSlicedImage;
import com.torlelin.device.AgentSettings;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.image.BufferedImage;
import java.net.Socket;

class IosScreenshotSession implements ValeriaConnection, ScreenStreamSettings, FrameSink {
	private com.torlelin.device.DeviceInfoImpl deviceInfo;
	private Device deviceContext;
	private DeviceSettings frameRate;
	private final int retries, transitionThreshold;
	private final byte windowSize;

	private final int absorbTimeout;
	private IosScreenClient client;
	private AgentTargetedSocketFactory socketFactory;

	@SuppressWarnings("ConstantConditions")
	public IosScreenshotSession(IosScreenshotSupplier owner, DeviceInfoImpl deviceInfo) {
		this.owner = owner;
		this.deviceInfo = deviceInfo;
		deviceContext = DeviceManager.getInstance().getDeviceBySerialNumber(deviceInfo.getSerialNumber());
		// The agent image rate setting must parse as an integer, or construction throws
		// NumberFormatException.
		frameRate = new DeviceSettings(Integer.parseInt(AgentSettings.IMAGE_RATE_IOS.getValue()), deviceContext);
		retries = deviceContext.getIntSetting(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_RETRIES_IN_TRANSITION);
		transitionThreshold = deviceContext.getIntSetting(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_TRANSITION_THRESHOLD);
		// The byte cast keeps only the low eight bits, so a setting of 300 becomes 44.
		windowSize = (byte)deviceContext.getIntSetting(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_WINDOW_SIZE);
		absorbTimeout = deviceContext.getIntSetting(ProjectProperty.IOS_FAST_MAC_SCREENSHOT_ABSORB_FRAME_TIMEOUT);
	}

	/**
	 * started, finished and error record the same connection step, so their labels must stay
	 * identical.
	 */
	public void started() { deviceContext.getConnectionState().startStep("\t3.4.7 Screen Server Started"); }

	public void finished() { deviceContext.getConnectionState().endStep("\t3.4.7 Screen Server Started", "Success"); }

	public void error(Exception e) {
		deviceContext.getConnectionState().failStep("\t3.4.7 Screen Server Started", "Failure", e);
	}

	@SuppressWarnings("ConstantConditions")
	final IosScreenshotSupplier owner;
	@Override
	public void onData(byte[] data) {
	}

	@Override
	public void onImage(BufferedImage image) {
		// With no listener set, the image is dropped.
		if (owner.listener != null)
			owner.listener.newScreen(image);
	}

	@Override
	public void closed() {
		// Uses the supplier class lock, the same lock that forDevice holds while reading and
		// writing INSTANCES.
		synchronized (IosScreenshotSupplier.class) {
			IosScreenshotSupplier.INSTANCES.remove(deviceInfo);
		}
	}

	@Override
	public long getFrameRate() {
		return frameRate.get();
	}

	@Override
	public int getRetries() {
		return retries;
	}

	@Override
	public int getTransitionThreshold() {
		return transitionThreshold;
	}

	@Override
	public byte getWindowSize() {
		return windowSize;
	}

	@Override
	public int getAbsorbTimeout() {
		return absorbTimeout;
	}

	@Override
	public String getDeviceSerialNumber() {
		return deviceInfo.getSerialNumber();
	}

	@Override
	public void setFrameRate(long frameRate) {
		this.frameRate.set(frameRate);
	}

	@Override
	public boolean isShared() {
		return false;
	}

	@Override
	public void connect(String host, int port) {
		// The client and the socket factory share the host, the port and the device's secured
		// flag.
		client = new IosScreenClient(port, host, deviceInfo.getSerialNumber(), 3, deviceInfo.isSecured());
		socketFactory = new AgentTargetedSocketFactory(host, port, deviceInfo.isSecured());
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public String getResponse() {
		IosSlicedImage image = client.getOneSlicedImage();
		// Returns null when the client yields no sliced image.
		return image != null? image.getJsonMetadata() : null;
	}

	@Override
	public void close() {
		if (client != null) {
			client.close();
		}
	}

	@Override
	public Socket openSocket(String ip, int port) {
		return socketFactory.createSocket(ip, port);
	}
}
