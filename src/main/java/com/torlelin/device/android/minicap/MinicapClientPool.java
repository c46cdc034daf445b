/*
 * Contract for a pool of minicap clients keyed by device serial: createClient builds or returns a
 * client, get looks one up, and perish shuts the pool down.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDeviceControl;

public interface MinicapClientPool
{

	MinicapClient createClient( String deviceSerial, StepReporter stepReporter,
			IMinicapClientCustomization clientCustomization, IDevice device, AndroidDeviceControl deviceController );

	MinicapClient get( String deviceSerial, AndroidDeviceControl deviceController, IDevice device );

	void perish();

}
