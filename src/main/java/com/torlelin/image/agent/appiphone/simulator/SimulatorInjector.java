/*
 * Prepares an iOS simulator for image-based automation. It boots the simulator when asked, opens
 * an automation connection and attaches a cached screenshot client whose frames flow through
 * onScreenshot. From there it fires connection and capture events and keeps the screen image and
 * size up to date. init must run before screenshots arrive, and it does its work only once per
 * instance.
 */
package com.torlelin.image.agent.appiphone.simulator;

import com.torlelin.device.AppInfoKey;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.adb.IosSimulatorFactory;
import com.torlelin.device.ios.ImageRateController;
import com.torlelin.device.ios.IosConnectionManager;
import com.torlelin.device.ios.connection.XCAutomationConnection;
import com.torlelin.device.ios.screenshot.ScreenshotCache;
import com.torlelin.device.ios.usbmux.Service;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.InjectorContext;
import com.torlelin.image.agent.appiphone.IosInjector;
import com.torlelin.ios.simulator.IosSimulatorControl;
import com.torlelin.ios.simulator.SimulatorBridgeConnection;
import com.torlelin.utils.Holder;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Collections;

import org.apache.log4j.Logger;

public class SimulatorInjector extends IosInjector {

	/**
	 * Passed to ImageRateController, whose result becomes the last argument when the screenshot
	 * client is created.
	 */
	private static final int TIMEOUT_MS = 500;

	private static Logger _log = Logger.getLogger(SimulatorInjector.class);

	private DeviceInfoImpl device;
	/**
	 * Empty until init finishes all of its steps, so a later init call retries after any earlier
	 * failure.
	 */
	private final Holder<Boolean> initialized;
	private boolean boot;
	private final SimulatorBridgeConnection connectionFactory;

	public SimulatorInjector(InjectorContext context,
			DeviceInfoImpl device,
			boolean boot,
			SimulatorBridgeConnection connectionFactory) {
		super(context.getDeviceInfo(),
				context,
				true,
				false,
				false);
		this.device = device;
		this.initialized = new Holder<>();
		this.boot = boot;
		this.connectionFactory = connectionFactory;
	}

	@Override
	public void refreshState() {
		throw new UnsupportedOperationException(
				"closeApplication is not implemented for com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector");
	}

	@Override
	public String getDeviceId(AppInfoKey appInfoKey) {
		throw new UnsupportedOperationException(
				"getAppInfo is not implemented for com.torlelin.image.agent.appiphone.simulator.IosSimulatorInjector");
	}

	@Override
	public void init(long timeout) {
		// Repeated calls return at once, so the screenshot client and its listener are never
		// created twice.
		if(this.initialized.isPresent()) {
			_log.debug("Simulator injector is already initialized");
			return;
		}
		_log.debug("Init injector for iOS simulator");

		final IosSimulatorControl control = IosSimulatorFactory.getSimulatorControl();

		_log.debug("iOS Simulator - boot simulator if it's not booted yet - " + device.getName() + " " + device.getSerialNumber());
		// The result only chooses which debug message is logged; the code does not depend on
		// whether a boot happened.
		final boolean b = control.updateSimulator(device.getSerialNumber(), Collections.EMPTY_MAP, this.boot);
		if (b) {
			_log.debug("iOS Simulator - simulator booted");
		} else {
			_log.debug("iOS Simulator - was already booted");
		}
		_log.debug("iOS Simulator - create XC Automation");

		try {
			// If this fails, the simulator is shut down before the original exception is rethrown.
			// An error during shutdown is only logged, so it never hides the first failure.
			this.uiAutomation = IosConnectionManager.getInstance().getConnection(deviceConnection.getDeviceInfo(), null, true);
		} catch (Exception e) {
			_log.error("Failed to create UI Automation for simulator " + device.getName()
					+ ". The simulator will be shutdown because it's not ready for automation.");
			try {
				control.shutdownSimulator(device.getSerialNumber());
			} catch (Exception shutdownError) {
				_log.warn("Error while trying to shudown simulator after failed UI automation creation.", shutdownError);
			}
			throw e;
		}

		// The screenshot client needs the automation connection as an XCAutomationConnection. Any
		// other connection type fails here with ClassCastException.
		final XCAutomationConnection automation = (XCAutomationConnection)this.uiAutomation;

		_log.debug("iOS Simulator - create screenshot client");

		// The supplier opens the image service only when the cache needs a new connection. An
		// IOException from connect becomes an InternalException, and unchecked exceptions pass
		// through unchanged.
		this.screenshotClient = ScreenshotCache.getOrCreate(
				() -> {
					try {
						return this.connectionFactory.connect(
							Service.XCTEST_IMAGES);
					} catch(Exception e) {
						// connect throws IOException undeclared; anything else passes.
						if (!(e instanceof IOException)) {
							throw e;
						}
						throw new InternalException(
							e,
							"Failed to create connection with Screenshot supplier",
							"DEVICE_INTERACTION");
					}
				},
				deviceConnection.getDeviceInfo(),
				automation,
				new ImageRateController(
						TIMEOUT_MS,
						deviceConnection.getDeviceInfo()).get());

		_log.debug("iOS Simulator - set listener for screenshots");

		// The listener is registered only after the client exists, and before initialized is set.
		this.screenshotClient.setListener(this::onScreenshot);

		this.initialized.set(true);

		_log.debug("iOS simulator - done init injector");
	}

	private void onScreenshot(BufferedImage image) {
		// Both checks compare against the previous screen image, before onCapture replaces it.
		// Going from no image to an image fires a connected event, and going from an image to null
		// fires a disconnected one. A null frame is never captured, but it clears the last image.
		if (null == getScreenImage() && null != image) {
			DeviceEventBus.INSTANCE.fireNewConectionEvent(deviceConnection, true);
		}
		if (null != getScreenImage() && null == image) {
			DeviceEventBus.INSTANCE.fireNewConectionEvent(deviceConnection, false);
			setScreenImage(null);
		}
		if (null != image) {
			onCapture(image);
		}
	}

	/**
	 * imageIndex is raised before the event fires, so each DeviceScreen carries a new index. The
	 * screen image is stored after the event.
	 */
	private void onCapture(BufferedImage image) {
		imageIndex++;
		DeviceEventBus.INSTANCE.fireNewCaptureEvent(new DeviceScreen(image, imageIndex, deviceConnection));
		setScreenImage(image);
		updateScreenSize(image);
	}

	/**
	 * For a 1170x2532 frame, the width is less than the height, so landscape is false and the
	 * device info is given "1170x2532".
	 */
	private void updateScreenSize(BufferedImage image) {
		if (null == image) {
			return;
		}
		screenWidth = image.getWidth();
		screenHight = image.getHeight();
		landscape = screenWidth > screenHight;

		deviceConnection.getDeviceInfo().setScreenSize(screenWidth + "x" + screenHight);
	}

	@Override
	public Service transform(Service service) {
		// Without a device, the service passes through unchanged; otherwise the connection factory
		// gives its bridged form.
		return device == null
				? service
				: this.connectionFactory.getBridge(service);
	}
}
