/*
 * Runs a single daemon background thread at minimum priority that scans ControllerManager.clients
 * once a second. It removes sessions idle past their timeout and releases their controllers.
 * getInstance creates and starts the thread lazily on its first call, which
 * SessionRequestProcessorFactory makes while handling requests. Each pass holds the clients map's
 * monitor, collects expired IDs, then removes them and notifies session listeners once. In
 * headless mode it exits the JVM when no sessions remain.
 */
package com.torlelin.image.agent;

import com.torlelin.config.AgentFlags;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ClientWatchDog extends Thread {

    /**
     * Volatile, so a change made from another thread ends the loop after its current sleep.
     */
    private volatile boolean stop = false;
    private static ClientWatchDog instance = null;

    /**
     * Synchronized, so concurrent first calls create and start only one thread.
     */
    public synchronized static ClientWatchDog getInstance() {
        if (instance == null) {
            instance = new ClientWatchDog();
            instance.setDaemon(true);
            instance.setPriority(Thread.MIN_PRIORITY);
            instance.start();
        }
        return instance;
    }

    private ClientWatchDog() {
        super("Controller Watch Dog");
    }

    @Override
    public void run() {
        do {
            // An empty map skips the whole pass, including the headless exit check, so exit is
            // only considered in a pass that began with at least one session.
            if (!ControllerManager.clients.isEmpty()) {
                synchronized (ControllerManager.clients) {
                    try {
                        Set<String> clientsToBeRemoved = new HashSet<String>();
                        boolean jenkins = ImageStudioConfiguration.getInstance2().getBoolean(ProjectProperty.DISABLE_DEBUG_MODE);
                        for (Map.Entry<String, ClientSession> entry : ControllerManager.clients.entrySet()) {
                            // We exclude some clients that have a static clientId, to have their controllers stay alive,
                            // with UI and UFT agent controls
                            String sessionId = entry.getKey();
                            if (sessionId.startsWith("clientID:General:UI") || sessionId.startsWith("clientID:UFT:QTPStatic")) {
                                continue;
                            }
                            // Only debug sessions running without DISABLE_DEBUG_MODE get the
                            // end-of-debug message when they expire.
                            boolean isDebug = sessionId.startsWith("clientID:Debug:Client") && !jenkins ;
                            // Idle limits are 10 s by default. Debug sessions get 30 s with
                            // DISABLE_DEBUG_MODE set and 3600000 ms, one hour, otherwise.
                            long iterationSessionTimeoutMillis = 10 * 1000;
                            if (sessionId.startsWith("clientID:Debug:Client")) {
                                iterationSessionTimeoutMillis = jenkins ? 30 * 1000 : 3600000;
                            }
                            ClientSession clientSession = entry.getValue();
                            // A running session is never expired. An idle one expires once its
                            // last access is older than the limit, e.g. after 12 s idle for a
                            // regular session.
                            if (!clientSession.isRunning() && (System.currentTimeMillis() - clientSession.getLastAccess() > iterationSessionTimeoutMillis)) {
                                clientsToBeRemoved.add(entry.getKey());
                                if (isDebug) {
                                    ControllerManager.log.debug("Debug session ended after being idle for " + TimeUnit.MILLISECONDS.toMinutes(
                                            (System.currentTimeMillis() - clientSession.getLastAccess())) + " minutes. Rerun you test to continue debugging.");
                                }
                            } else if (!clientSession.isRunning() && (System.currentTimeMillis() - clientSession.getLastAccess() > iterationSessionTimeoutMillis / 2)) {
                                // Between half the limit and the limit, 5 to 10 s for a regular
                                // session, the idle time is only logged.
                                ControllerManager.log.debug("Client with sessionId ='" + entry.getKey()
                                        + "' last time update was before " + (System.currentTimeMillis() - clientSession.getLastAccess()) + " ms");
                            }
                        }
                        // Clean clients
                        for (String sid : clientsToBeRemoved) {
                            // Removal happens after the scan; a null result, for an entry already
                            // gone, is skipped.
                            ClientSession tempClientSession = ControllerManager.clients.remove(sid);
                            if (tempClientSession != null && tempClientSession.getController() != null) {
                                tempClientSession.getController().releaseController();
                            }
                        }
                        // Listeners are told once per pass, with the count after all removals.
                        if (!clientsToBeRemoved.isEmpty()) {
                            ControllerManager.notifyListeners();
                        }

                        if (AgentFlags.headless) {
                        	// Ends the whole process with status 0 once the last session is gone,
                        	// unless AgentFlags.keepAgentAlive is set.
                        	if (ControllerManager.clients.isEmpty() && !AgentFlags.keepAgentAlive) {
                        	    // Exit headless execution
                        		ControllerManager.log.debug("Client released all controllers and Headless execution will stop");
                                System.exit(0);
                            }
                        }
                    } catch (Exception e) {
                        // An exception ends only this pass; the thread keeps looping and scans
                        // again a second later.
                        ControllerManager.log.warn("CheckActiveClients thread exception", e);
                    }
                }
            }
            // Check the list of clients every second
            Waiter.sleep(1 *  1000);
        } while (!stop);
    }
}
