/*
 * Runs periodically to scan the manager's active clients and retire the idle ones. Replaced
 * clients that have expired are stopped outright, and other idle clients that can be disposed are
 * moved to ALMOST_STOPPED. Either way, a retired client is removed from activeClients; idle
 * clients that match neither case stay in the set.
 */
package com.torlelin.device.android.minicap.client;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableObject;

class ClientWatchdog implements Runnable
{
	final MinicapClientManager owner;

	ClientWatchdog(final MinicapClientManager owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		Object[] idleClients = null;
		try
		{
			idleClients = owner.activeClients.stream()
					.filter( MinicapClient::isIdleOrReplaced )
					.toArray();
		}
		catch ( Exception e )
		{
			MinicapClientManager._log.e( () -> "Could not detect inactive instances of class " + MinicapClient.class.getSimpleName(), e );
		}

		// If the scan threw, the array is still null and this run does nothing; the next scheduled
		// run scans again.
		if ( !ArrayUtils.isEmpty( idleClients ) )
		{
			for ( final Object idleClient : idleClients )
			{
				// Each client gets its own try, so a failure while stopping one does not skip the
				// rest.
				try
				{
					final MinicapClient client = (MinicapClient) idleClient;
					if ( client.isReplacedAndExpired() )
					{
						MinicapClientManager._log.d( () -> "Phantom minicap client: " + client );
						final MutableObject blank = new MutableObject( null );
						client.stopClient( () -> client.stopWithFuture( blank ), blank );
						owner.activeClients.remove( idleClient );
					}
					else if ( client.canBeDisposed() )
					{
						MinicapClientManager._log.d( () -> "Inactive minicap client: " + client );
						client.transitTo( DeviceState2.ALMOST_STOPPED );
						owner.activeClients.remove( idleClient );
					}
				}
				catch ( Exception e )
				{
					MinicapClientManager._log.e( () -> "Exception occurred while stopping an inactive instances of class " + MinicapClient.class
							.getSimpleName(), e );
				}
			}
		}
	}
}
