/*
 * Periodically prunes the registry's shared activeClients set. Each run snapshots the clients that
 * report themselves orphaned and then handles each one. Phantom clients are released through
 * MinicapClient.releaseWith, and inactive ones are stopped with ALMOST_STOPPED; either kind is
 * then removed from the set. An orphaned client that is neither stays for a later run, and each
 * client has its own try block, so one failure is logged and the loop moves on.
 */
package com.torlelin.device.android.minicap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableObject;

import static com.torlelin.device.android.minicap.MinicapRegistry.LOG;

class InactiveClientReaper implements Runnable {

    final MinicapRegistry registry;

    InactiveClientReaper(MinicapRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void run() {
        Object[] temp = null;
        try {
            // The stream is copied into an array first, so removals in the loop below never touch
            // the stream; if the scan throws, temp stays null and the run does nothing.
            temp = registry.activeClients.stream().filter(MinicapClient::isOrphaned).toArray();
        } catch (Throwable throwable) {
            LOG.error(() -> "Could not detect inactive instances of class " + MinicapClient.class.getSimpleName(), throwable);
        }
        if (!ArrayUtils.isEmpty(temp)) {
            for (Object o : temp) {
                try {
                    final MinicapClient client = (MinicapClient) o;
                    // Phantom is tested before inactive, so a client that is both is released
                    // rather than stopped.
                    if (client.isPhantom()) {
                        LOG.debug(() -> "Phantom minicap client: " + client);
                        // The holder starts empty, and the same instance goes to the takeRef
                        // callback and to releaseWith, which lets the two share one device id.
                        final MutableObject<String> deviceIdRef = new MutableObject<>(null);
                        MinicapClient.releaseWith(client, () -> MinicapClient.takeRef(client, deviceIdRef), deviceIdRef);
                        registry.activeClients.remove(o);
                    } else if (client.isInactive()) {
                        LOG.debug(() -> "Inactive minicap client: " + client);
                        MinicapClient.stopClient(client, ClientState.ALMOST_STOPPED);
                        registry.activeClients.remove(o);
                    }
                } catch (Throwable t) {
                    LOG.error(() -> "Exception occurred while stopping an inactive instances of class "
                                + MinicapClient.class.getSimpleName(), t);
                }
            }
        }
    }

}
