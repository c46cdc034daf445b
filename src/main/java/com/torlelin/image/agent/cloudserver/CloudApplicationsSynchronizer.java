/*
 * Keeps the application manager's map of cloud applications in step with what the connected cloud
 * server reports. A call to reload or synchronize fetches application records through the server
 * controller and turns each one into a descriptor. The descriptors are grouped by name and each
 * group is sorted by cloud priority. The new map is stored only when it differs from the stored
 * one. When the agent is not connected the fetch yields an empty list, so the built map is empty
 * and replaces a non-empty stored map. The class is a lazily created singleton with no state of
 * its own.
 */
package com.torlelin.image.agent.cloudserver;

import com.torlelin.cloudserver.api.CloudServerApplicationInfo;
import com.torlelin.imagestudio.apps.AppDescriptor;
import com.torlelin.imagestudio.apps.AppManager;
import com.torlelin.imagestudio.apps.BlacklistChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class CloudApplicationsSynchronizer {
    private static final Logger log = Logger.getLogger(CloudApplicationsSynchronizer.class);
    /**
     * Volatile, so that a thread reading a non-null instance outside the lock sees a fully
     * constructed object.
     */
    private static volatile CloudApplicationsSynchronizer instance = null;

    private CloudApplicationsSynchronizer() {
    }

    public static CloudApplicationsSynchronizer getInstance() {
        // The outer check skips the lock once the instance exists; the inner check, made under the
        // lock, stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (CloudApplicationsSynchronizer.class) {
                if (instance == null) {
                    instance = new CloudApplicationsSynchronizer();
                }
            }
        }

        return instance;
    }

    /**
     * Fetches cloud applications from the cloud server, and updates the local cloud app descriptor collection on changes.
     */
    public void reload() {
        try {
            synchronize();
        }
        catch (Exception e) {
            log.error("Cannot reload cloud applications", e);
        }
    }

    /**
     * The stored map is replaced only when it differs by equals. Exceptions are logged and swallowed here.
     */
    public void synchronize() {
        try {
            Map<String, List<AppDescriptor>> lastReceivedApplicationsByName = AppManager.getInstance().getCloudApplicationsByName();
            Map<String, List<AppDescriptor>> newApplicationsByName = buildApplicationsByName();
            // A null map means building failed, so the stored map is kept. The comparison uses map
            // and list equality, so a change in the order of a name's descriptors also counts as a
            // change and triggers a store.
            if (newApplicationsByName != null && !lastReceivedApplicationsByName.equals(newApplicationsByName)) {
                AppManager.getInstance().setCloudApplicationsByName(newApplicationsByName);
            }
        }
        catch (Exception e) {
            log.error("Cannot synchronize cloud applications", e);
        }
    }

    /**
     * Groups descriptors by name and sorts each list with CLOUD_PRIORITY_COMPARATOR. On failure it
     * returns null, and the stored map is kept.
     */
    private Map<String, List<AppDescriptor>> buildApplicationsByName() {
        Comparator<AppDescriptor> cloudPriorityCmp = BlacklistChecker.CLOUD_PRIORITY_COMPARATOR;

        try {
            // groupingBy throws when a descriptor maps to a null name, and the catch below then
            // turns that into a null result.
            Map<String, List<AppDescriptor>> applicationsByName =
                    getAppDescriptors().stream().collect(Collectors.groupingBy(AppDescriptor::getName));
            // Each group is sorted in place, so the first element of a name's list is the one the
            // comparator ranks first.
            applicationsByName.values().stream().forEach(list -> Collections.sort(list, cloudPriorityCmp));
            return applicationsByName;
        }
        catch (Exception e) {
            log.error("Cannot build cloud applications", e);
        }

        return null;
    }

    private Set<AppDescriptor> getAppDescriptors() {
        return toAppDescriptors(fetchCloudApplications());
    }

    private List<CloudServerApplicationInfo> fetchCloudApplications() {
        // While disconnected no request is made and an empty list is returned, which later yields
        // an empty map rather than null.
        return CloudServerController.CONTROLLER.isConnectedToCloudServer() ? CloudServerController.CONTROLLER.getAllCloudApplications() : new ArrayList<>();
    }

    private Set<AppDescriptor> toAppDescriptors(List<CloudServerApplicationInfo> cloudApps) {
        // Records the converter cannot map come back null and are dropped. Collecting into a set
        // keeps one of any descriptors that are equal, so a record reported twice appears once.
        return cloudApps.stream()
                .map(BlacklistChecker::toAppDescriptor)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }
}
