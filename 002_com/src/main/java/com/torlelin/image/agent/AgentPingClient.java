package com.torlelin.image.agent;

import com.torlelin.License.LicenseManager2;
import com.torlelin.client.PingJavaClient;

/**
 * Ping client that reports the licence version as its own version.
 */
final class AgentPingClient extends PingJavaClient
{
    AgentPingClient(final AgentWatchDog dog, final String host, final int port) {
        super(host, port);
    }
    
    @Override
	protected final double getVersion() {
        // A version string that is not a plain number throws NumberFormatException.
        return Double.parseDouble(LicenseManager2.getInstance().getVersion());
    }
}
