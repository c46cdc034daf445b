/*
 * Keeps the cloud server connection settings in the application configuration under two keys: the
 * chosen server and the available list. The constructor reads both, and a non-empty chosen server
 * is also published to the shared address registry with its host and port. Setting or removing the
 * configuration writes it back at once. availableList is read only at construction, so later
 * stores do not change what getAvailableConfiguration returns until a new store is created.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloud.CloudServerAddressRegistry;
import com.torlelin.imagestudio.ConnectionSettings;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import org.apache.log4j.Logger;

public class CloudServerSettingsStore {
    private Logger _log = Logger.getLogger(CloudServerSettingsStore.class);
    private static final String CLOUD_SERVER_LIST_KEY = "cloudserver.list";
    private static final String CLOUD_SERVER_AVAILABLE_LIST_KEY = "cloudserver.available.list";

    private ConnectionSettings configuration = null;
    private String availableList = null;

    public CloudServerSettingsStore() {
        init();
    }

    private void init() {

        String cloudServerList = ImageStudioConfiguration.getInstance2().getProperty3(CLOUD_SERVER_LIST_KEY);
        availableList = ImageStudioConfiguration.getInstance2().getProperty3(CLOUD_SERVER_AVAILABLE_LIST_KEY);
        if (cloudServerList != null && !cloudServerList.isEmpty()) {
            configuration = new ConnectionSettings(cloudServerList);
            // Publishing here makes the registry reflect the stored server as soon as this store
            // is created, before any call to setConfiguration.
            CloudServerAddressRegistry.getInstance().setAddress(configuration.getHost(), configuration.getPort());
        }
    }

    private void store() {
        if (configuration != null) {
            ImageStudioConfiguration.getInstance2().setProperty(CLOUD_SERVER_LIST_KEY, configuration.toString());
            // Both keys are written together, so the available list always matches the last
            // configuration set.
            ImageStudioConfiguration.getInstance2().setProperty(CLOUD_SERVER_AVAILABLE_LIST_KEY, configuration.toAvailableString());
        }
        else {
            // Removing the configuration blanks only the chosen-server key; the stored available
            // list is left as it was.
            ImageStudioConfiguration.getInstance2().setProperty(CLOUD_SERVER_LIST_KEY, "");
        }
    }

    public void setConfiguration(ConnectionSettings configuration) {
        this.configuration = configuration;
        store();
    }

    public void removeConfiguration() {
        this.configuration = null;
        store();
    }

    public ConnectionSettings getConfiguration() {
        if (configuration == null) return null;
        return this.configuration.copy();
    }
    public ConnectionSettings getAvailableConfiguration() {
        if(availableList == null || availableList.isEmpty()) return null;
        // A new ConnectionSettings is parsed from the stored string on each call; an absent or
        // empty value gives null.
        return new ConnectionSettings(availableList);

    }
}
