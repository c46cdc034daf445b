/*
 * Orientation arrives by callback instead of polling. The poller registers itself as a
 * ForwardListener on its AndroidDeviceControl and maps each rotation code to portrait or
 * landscape. It applies opposite() when the source's availability is FALSE and forwards the result
 * to its own listeners through applyOrientation. requestStop unregisters it, and onFinished also
 * calls requestStop.
 */
package com.torlelin.device.android.minicap.displaysize;

import com.torlelin.device.ForwardListener;
import com.torlelin.device.Orientation;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.IMinicapClientCustomization;
import com.torlelin.device.android.minicap.client.MinicapUtils;
import com.torlelin.utils.Ternary;

import org.apache.commons.lang.NotImplementedException;

public class UiAutomatorOrientationPoller extends DisplaySizeResolver implements ForwardListener
{
	private final AndroidDeviceControl	orientationSource;


	public UiAutomatorOrientationPoller(ProcessBuilder pollCommand,
			String scriptsDir, String initialDimensions, Orientation initialOrientation, AndroidDeviceControl orientationSource,
			String serial, IMinicapClientCustomization customization)
	{
		super(pollCommand, scriptsDir, initialDimensions, initialOrientation, serial, orientationSource, customization);

		this.orientationSource = orientationSource;

		// If the source refuses the registration, the poller stops right away.
		if (!orientationSource.registerListener(this))
		{
			MinicapUtils.logger().d(() -> "MinicapOrientationPollerUiAutomatorOrientation of #" + serial + " has added itself");
			requestStop();
		}
	}

	@Override
	protected BaseOrientationPoller startPolling()
	{
		// The base addListener calls this only when the poller is stopped, so that path throws
		// here.
		throw new NotImplementedException("Method start() is not expected to be called in class " + getClassName() + "; however, "
				+ "it may be called in a rare case of SA-23461 -- the thrown exception just helps in that case");
	}

	@Override
	public void requestStop()
	{
		// Unregistering first means no further rotation callbacks arrive after the stop.
		orientationSource.unregisterListener(this);
		MinicapUtils.logger().d(() -> "MinicapOrientationPollerUiAutomatorOrientation of #" + deviceId + " has removed itself");
		super.requestStop();
	}

	@Override
	protected String getClassName()
	{
		return "MinicapOrientationPollerUiAutomatorOrientation";
	}

	@Override
	public void addListener(ForwardListener listener)
	{
		super.addListener(listener);
		// Pushes the source's current orientation at once, so the new listener and every other one
		// get a value without waiting for a rotation.
		applyAdjustedOrientation(orientationSource.getScreenInfo());
	}
	// Methods for ForwardListener interface
	
	@Override
	public void onFinished()
	{
		// Notify all registered listeners, then stop
		rotationListeners.forEach(listener -> listener.onFinished());
		requestStop();
	}
	
	/**
	 * Maps a display rotation to an orientation
	 */
	@Override
	public void onProgress(int rotation)
	{
		// Rotation 0 or 2 is portrait, 1 or 3 is landscape
		if (rotation == 0 || rotation == 2)
			applyAdjustedOrientation(Orientation.PORTRAIT);
		else if (rotation == 1 || rotation == 3)			
			applyAdjustedOrientation(Orientation.LANDSCAPE);
		else
			MinicapUtils.logger().f(() -> "Received an unknown rotation " + rotation + " by " + getClassName() + '#' + deviceId);
	}

	/**
	 * Rotation 3 becomes LANDSCAPE, then opposite() of it when availability is FALSE. Other
	 * availability values leave it unchanged.
	 */
	private void applyAdjustedOrientation(Orientation rotation)
	{
		if (orientationSource.getAvailability() == Ternary.FALSE) // the reported orientation is reversed
			rotation = rotation.opposite();
		applyOrientation(rotation);
	}
}
