package com.torlelin.image.agent.android.adb.screen.injector;

import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.image.Rotation;

/**
 * The parts that drive an Android device's screen: the automator that takes its input, the thread
 * that captures its screen and the optional minicap streamer.
 */
public interface DeviceAutomation {

	AutomatorInjector getAutomator();

	ScreenCaptureThread getScreenCapture();

	/**
	 * Starts the minicap streamer when value is true, for a screen of the given size.
	 */
	void initScreenStreamer(boolean value, int imageWidth, int imageHeight, StepReporter reporter, AndroidDevice device);

	/**
	 * Makes capture the screen capture thread, closing the one attached before.
	 */
	void attachScreenCapture(ScreenCaptureThread capture, boolean isMinicap, Rotation defRotation, Rotation rotatedRotation,
			double actualScreenResolutionInches);

	/**
	 * The minicap streamer, or null when the screen is not streamed.
	 */
	Object getStreamer();
}
