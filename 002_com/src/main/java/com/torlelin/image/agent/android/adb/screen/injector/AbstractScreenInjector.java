/*
 * Bridges an ADB device handle to a background screen-capture thread and to shell command
 * execution, leaving touch, drag and text input to subclasses. The constructor stores the device,
 * its configuration and the socket options, and rejects a null device. start2 must run before
 * getLanguage, setCallback or setInjecting, since each of those reads captureThread directly.
 * close stops the thread and does nothing if start2 never ran.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.AdbCommandRejectedException;
import com.android.ddmlib.IDevice;
import com.android.ddmlib.ShellCommandUnresponsiveException;
import com.android.ddmlib.TimeoutException;
import com.android.monkeyrunner.adb.CommandOutputCapture;
import com.torlelin.device.SocketFactory2;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.UiAutomatorDriver;
import com.torlelin.image.Rotation;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.InputController;

import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class AbstractScreenInjector extends InputController implements InjectorControl {

	private static Logger _log = Logger.getLogger(AbstractScreenInjector.class);

	public AbstractAndroidDevice deviceConfig;
	protected IDevice device;
	protected SocketFactory2 options = null;
	public ScreenCaptureThread captureThread;
	/**
	 * Mirrors the rotation flag that setInjecting last pushed to the capture thread.
	 */
	private boolean injecting = false;

	public AbstractScreenInjector(final AbstractAndroidDevice mConfig, final IDevice idevice, final SocketFactory2 opt)
			throws IOException {
		this.deviceConfig = mConfig;
		device = idevice;
		options = opt;
		if (device == null) {
			throw new IOException("The device was not found");
		}
	}

	public final void start2(final UiAutomatorDriver frameSource, final boolean useSocket, boolean fixPortrait,
			final String logicalName, final double density, final boolean useScreenReader,
			final Rotation portraitRotation, final Rotation landscapeRotation) {
		captureThread = new ScreenCaptureThread(device, options, logicalName, useSocket, deviceConfig, fixPortrait);
		captureThread.frameSource = frameSource;
		captureThread.useScreenReader = useScreenReader;
		// Transport mode turns on at a density of 3 or more, so 3.0 gives true and 2.75 gives
		// false.
		captureThread.useTransport = density >= 3;
		captureThread.setLandscapeRotation(landscapeRotation);
		captureThread.setPortraitRotation(portraitRotation);
		// The settings are assigned before start, so the thread sees them from its first frame.
		captureThread.start();
	}

	@Override
	public final Snapshot getLanguage(final boolean sendOcr) {
		return captureThread.waitForImage(sendOcr);
	}

	@Override
	public final void setCallback(final FrameListener listener) {
		captureThread.listener = listener;
	}

	@Override
	public final boolean isInjecting() {
		return injecting;
	}

	@Override
	public final void setInjecting(final boolean injecting) {
		// The capture thread's rotated state follows the injecting flag and is updated before the
		// local field.
		captureThread.setRotated(injecting);
		this.injecting = injecting;
	}

	public void close() {
		if (captureThread != null) {
			// Setting stop and then interrupting lets a thread blocked in a wait or sleep notice
			// the stop request.
			captureThread.stop = true;
			captureThread.deviceContext.screenInjectorSettings.release();
			captureThread.interrupt();
			if (captureThread.capturer != null) {
				TextLine.close();
			}
		}
	}

	public final IDevice getDevice() {
		return device;
	}
	
	@Override
	public String executeCommand(final String command, final int timeout){
		CommandOutputCapture output = new CommandOutputCapture();
		try {
			// Runs synchronously, so the output is fully collected before this method returns.
			device.executeShellCommand(command, output, timeout);
		} catch (TimeoutException e) {
			_log.error("Error executing command: " + command, e);
			// Every failure returns null rather than throwing, so callers must tell null apart
			// from empty output.
			return null;
		} catch (ShellCommandUnresponsiveException e) {
			_log.error("Error executing command: " + command, e);
			return null;
		} catch (AdbCommandRejectedException e) {
			_log.error("Error executing command: " + command, e);
			return null;
		} catch (IOException e) {
			_log.error("Error executing command: " + command, e);
			return null;
		}
		return output.toString();
	}
}
