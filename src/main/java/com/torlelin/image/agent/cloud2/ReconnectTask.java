/*
 * Rebuilds server data from the name string that collectStatusChanges found on an EMPTY entry and
 * configures it again without persisting. Success replaces the placeholder; failure records a new
 * failure time.
 */
package com.torlelin.image.agent.cloud2;

import com.torlelin.image.agent.cloud2.CloudServerData;

final class ReconnectTask implements Runnable {
    private String serverName;
    private CloudServerManager manager;

    ReconnectTask(CloudServerManager outer, String serverName) {
        super();
        this.manager = outer;
        this.serverName = serverName;
    }


    public final void run() {
        CloudServerData serverData = new CloudServerData(this.serverName);
        this.manager.configureServer(serverData, false);
    }
}
