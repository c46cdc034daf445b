/*
 * Looks up or rebuilds the per-serial ShellFallbackDevice in the soft-reference map the manager
 * passes in.
 */
package com.torlelin.device.android.minicap.client;

import com.android.ddmlib.IDevice;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.utils.QuadFunction;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;

class SoftClientFactory implements QuadFunction<Map<String, Reference<ShellFallbackDevice>>, String, AndroidDeviceControl, IDevice, ShellFallbackDevice>
{

	final MinicapClientManager owner;

	SoftClientFactory( MinicapClientManager owner )
	{
		this.owner = owner;
	}

	@Override
	public ShellFallbackDevice apply( final Map<String, Reference<ShellFallbackDevice>> map,
									  final String deviceSerial,
									  final AndroidDeviceControl realDevice,
									  final IDevice iDevice )
	{
		final Reference<ShellFallbackDevice> softClientRef = map.get( deviceSerial );
		final ShellFallbackDevice clientDevice;
		// A new wrapper is made when no entry exists, when the softly held wrapper was reclaimed,
		// or when it wraps a controller other than realDevice; the assignment inside the condition
		// only runs after the null check passes.
		if ( softClientRef == null || (clientDevice = softClientRef.get()) == null ||
				!clientDevice.isDelegateOf( realDevice ) )
		{
			final ShellFallbackDevice clientDeviceLocal = new ShellFallbackDevice( realDevice, iDevice );

			map.put( deviceSerial, new SoftReference <>( clientDeviceLocal ) );
			return clientDeviceLocal;
		}
		return clientDevice;
	}
}
