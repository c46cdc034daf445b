package com.torlelin.image.agent;

import com.torlelin.licenseutil.LicenseManager3;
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
        // The product version without its last part, as AgentWorkerFactory expects it; one that
        // is not then a plain number throws NumberFormatException.
        final String fullVersion = LicenseManager3.getInstance().getVersion();
        return Double.parseDouble(fullVersion.substring(0, fullVersion.lastIndexOf(".")));
    }
}
