/*
 * Keeps one cloud server configuration in the application settings. The constructor loads it and
 * registers its host and port with the network settings, and each setter writes the change back at
 * once. Reads of the current configuration return copies, while the available-server value is read
 * only during construction.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.imagestudio.CloudServerConfig;
import imagestudio.model.AppSettings;
import com.torlelin.network.NetworkSettings;

import org.apache.log4j.Logger;

public class CloudServerConfigStore {

    private Logger _log = Logger.getLogger(CloudServerConfigStore.class);

    private CloudServerConfig cloudServer = null;
    private String availableCloudServer = null;

    public CloudServerConfigStore() {
        init();
    }

    private void init() {
        // Both properties are read on every construction; a missing or empty cloudserver.list
        // leaves cloudServer null and registers no endpoint.
        String configString = AppSettings.getInstance().getProperty("cloudserver.list");
        availableCloudServer = AppSettings.getInstance().getProperty("cloudserver.available.list");
        if (configString != null && !configString.isEmpty()) {
            cloudServer = new CloudServerConfig(configString);
            // register the stored cloud server endpoint
            NetworkSettings.getInstance().setCloudServerEndpoint(cloudServer.getHost(), cloudServer.getPort());
        }
    }

    private void store() {
        if (cloudServer != null) {
            AppSettings.getInstance().setProperty("cloudserver.list", cloudServer.toString());
            AppSettings.getInstance().setProperty("cloudserver.available.list", cloudServer.toAvailableListString());
        } else {
            // Only cloudserver.list is cleared here; cloudserver.available.list keeps its last
            // written value.
            AppSettings.getInstance().setProperty("cloudserver.list", "");
        }
    }

    public void setCloudServer(CloudServerConfig cloudServer) {
        this.cloudServer = cloudServer;
        store();
    }

    public void removeConfiguration() {
        this.cloudServer = null;
        store();
    }

    public CloudServerConfig getCloudServer() {
        if (cloudServer == null) {
            return null;
        }
        return cloudServer.copy();
    }

    /**
     * Built from the string loaded in init, so values written later by store are not seen until a
     * new instance is created.
     */
    public CloudServerConfig getAvailableCloudServer() {
        if (availableCloudServer == null || availableCloudServer.isEmpty()) {
            return null;
        }
        return new CloudServerConfig(availableCloudServer);
    }

}
