/*
 * Provides a process-wide entry point that forwards client creation and lookup to the
 * MinicapClientManager singleton. It passes the application configuration engine as the client
 * customization. The registry itself is built lazily on the first getCreator call.
 */
package com.torlelin.device.android.minicap;

import com.android.ddmlib.IDevice;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.StepReporter;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.minicap.client.MinicapClientManager;
import com.torlelin.utils.DontObfuscate;
import com.torlelin.utils.LazyValue;

/**
 * minicap client registry.
 */
@DontObfuscate
public class MinicapRegistry
{
	private static final LazyValue<MinicapRegistry> initializer = LazyValue.of( MinicapRegistry::new );
	private final MinicapClientPool getter;

	public static MinicapRegistry getCreator()
	{
		return initializer.get();
	}

	public MinicapClient getOrCreate( String deviceSerial, StepReporter stepReporter, IDevice device, AndroidDeviceControl deviceController )
	{
		// The configuration engine must implement IMinicapClientCustomization, otherwise this cast
		// throws ClassCastException.
		return getter.createClient( deviceSerial, stepReporter,
				(IMinicapClientCustomization) AppConfiguration.getInstance().getConfigurationEngine(),
				device, deviceController );
	}

	public MinicapClient get( String deviceSerial, AndroidDeviceControl deviceController, IDevice device )
	{
		return getter.get( deviceSerial, deviceController, device );
	}

	public static void perish()
	{
		// Reads the value without creating it, so shutting down never builds the registry or the
		// manager; if neither was ever created, nothing happens.
		MinicapRegistry dontInitialize = initializer.getDontInitialize();
		if (dontInitialize != null)
			dontInitialize.getter.perish();
	}

	private MinicapRegistry()
	{
		getter = MinicapClientManager.getInstance();
	}
}
