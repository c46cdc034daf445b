/*
 * Keeps one process-wide map from an account's key string to its portal client, so other code can
 * look up, replace or drop the client for an account. Add, remove and get run under one shared
 * lock, while listing reads the map directly and returns a snapshot list of its current values.
 */
package com.torlelin.device.ios.profile.devportal.clients;

import com.torlelin.device.ios.profile.devportal.accounts.AppleAccount;
import com.torlelin.device.ios.profile.devportal.cli.util.Checks;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientRegistry {
    private static Logger _log = LoggerFactory.getLogger(ClientRegistry.class);

    /**
     * Keyed by getKeyString() of the account, so two accounts with the same key share one slot and
     * a later add replaces the earlier client.
     */
    private static ConcurrentHashMap<String, PortalClient> clients =
            new ConcurrentHashMap<>();
    private static final Object lock = new Object();

    public static List<PortalClient> listClients() {
        return Collections.list(clients.elements());
    }

    public static void addClient(AppleAccount account, PortalClient client) {
        synchronized (lock) {
            Checks.requireNotNull(account, "Failed to add client, account info is null");
            Checks.requireNotNull(client, "Failed to add client, client is null");
            clients.put(account.getKeyString(), client);
            _log.info("Client for " + account + " added.");
        }
    }

    public static void removeClient(AppleAccount account) {
        synchronized (lock) {
            Checks.requireNotNull(account, "Failed to remove client, account info is null");
            // Removing an absent key is not an error; it only logs that nothing was found.
            if (clients.get(account.getKeyString()) != null) {
                _log.info("Remove client for" + account + ".");
                clients.remove(account.getKeyString());
            } else {
                _log.info("Remove client for" + account + " not found.");
            }
        }
    }

    public static PortalClient getClient(AppleAccount account) {
        synchronized (lock) {
            Checks.requireNotNull(account, "Failed to get client, account info is null");
            return clients.get(account.getKeyString());
        }
    }

}
