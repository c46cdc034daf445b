/*
 * Contract for a device screen client that is also a screen-info provider, forward listener and
 * managed process; it supplies ScreenDraw frames within a timeout, manages frame listeners, and
 * checks rotation and scale support.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.ForwardListener;
import com.torlelin.device.android.ScreenDraw;
import com.torlelin.utils.concurrent.Duration;
import com.torlelin.utils.scheduling.ManagedProcess;

public interface MinicapClient extends ScreenInfoProvider, ForwardListener, ManagedProcess
{
	@Override
	boolean isRunning();

	ScreenDraw getScreenDraw( int timeoutAdjustmentMultiplier, Duration timeout );

	boolean addListener( ScreenDrawListener screenDrawListener, long timeoutMillis );

	boolean isRotationSupported( int rotation );

	boolean applyScale( double scaleRatio );

	boolean removeListener( ScreenDrawListener screenDrawListener );
}
