/*
 * Keeps one shared registry of agent servers, one per licensed capacity slot, where a server's
 * position in the list is its slot index. init must run first: it creates each server on the port
 * computeAgentPort gives for its index, with the AgentManager singleton as the source of request
 * processors. It then starts each server on its own AgentStarter thread and appends it to the
 * list. The other methods only read that list: they find a server by port or client id, report
 * whether a slot is licensed and running, or pick the port of a server that has gone quiet or is
 * free of locked controllers for a license feature. shutDownWebServer stops the servers in list
 * order.
 */
package com.torlelin.image.agent;

import imagestudio.LicenseFeature;
import imagestudio.model.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import com.torlelin.License.LicenseManager;
import com.torlelin.config.Settings;
import com.torlelin.licenseutil.LicenseManager3;

public class AgentManager2
{
    public static Logger _log;
    private static AgentManager2 instance;
    /**
     * Shared AgentManager singleton, handed to every server as the factory source for the objects
     * that serve its requests.
     */
    public AgentManager controllers;
    /**
     * The index in this list is the slot index, so computeAgentPort, isAgentRunning and the
     * license check in findFreeAgent all rely on init adding servers in order.
     */
    public ArrayList<AgentServer> agents;
    
    private AgentManager2() {
        super();
        this.controllers = AgentManager.getInstance();
        this.agents = new ArrayList<AgentServer>();
    }
    
    public static AgentManager2 getInstance() {
        if (AgentManager2.instance == null) {
            AgentManager2.instance = new AgentManager2();
        }
        return AgentManager2.instance;
    }
    
    public static int getLicensedCount() {
        return LicenseManager3.getInstance().getCapacity();
    }
    
    public final void init() {
        AgentManager2._log.info("Init the agents");
        final int licensedCount;
        AgentManager2._log.info(new StringBuilder("Init count: ").append(licensedCount = getLicensedCount()).toString());
        // Capacity is read once, so with capacity 3 the loop builds servers for indexes 0, 1 and
        // 2.
        for (int i = 0; i < licensedCount; ++i) {
            final AgentServer agentServer = new AgentServer();
            try {
                agentServer.startOnPort(computeAgentPort(i), this.controllers);
            }
            catch (Exception ex) {
                // A failed setup is only logged and the server is still added, so slot indexes
                // stay aligned with the list; its ensureStarted calls startOnPort again because
                // serverReady is still false.
                AgentManager2._log.info(new StringBuilder("Failed to init agent server: ").append(i).toString(), ex);
            }
            // Binding runs on its own thread, so init returns without waiting for any port to come
            // up.
            new AgentStarter(this, agentServer).start();
            this.agents.add(agentServer);
        }
    }
    
    // The first agent uses the configured agent port, the others "agent.<n>.port" or 8889 + index.
    public static int computeAgentPort(final int index) {
        final String property = AppSettings.getInstance().getProperty(new StringBuilder("agent.").append(index + 1).append(".port").toString());
        // Used for indexes other than 0 when no valid port property is set; the key uses index +
        // 1, so index 2 reads agent.3.port.
        int port = index + Settings.AGENT_PORT;
        // Index 0 always takes the configured agent port, even when agent.1.port is set.
        if (index == 0) {
            AppSettings.getInstance();
            port = AppSettings.getAgentPort();
        }
        else if (property != null) {
            // An unparsable value is ignored silently and the default stays.
            try {
                port = Integer.parseInt(property);
            }
            catch (Exception ex) {}
        }
        return port;
    }
    
    public final int indexOfPort(final int port) {
        for (int i = 0; i < this.agents.size(); ++i) {
            if (this.agents.get(i).port == port) {
                return i;
            }
        }
        return -1;
    }
    
    public final void shutDownWebServer() {
        final Iterator<AgentServer> iterator = this.agents.iterator();
        while (iterator.hasNext()) {
            iterator.next().shutDownWebServer();
        }
    }
    
    public final boolean hasLicenseSlot(final int n) {
        // Slot n exists when the licensed capacity is greater than n, so capacity 2 gives slots 0
        // and 1; the capacity is fetched anew on every call.
        return getLicensedCount() > n;
    }
    
    public final boolean isAgentRunning(final int n) {
        // The size check covers a slot that is licensed but has no server in the list.
        if (this.hasLicenseSlot(n) && this.agents.size() > n) {
            AgentServer agentServer;
            return (agentServer = this.agents.get(n)).running;
        }
        return false;
    }
    
    public final int findAgingAgent(int aging) {
        // A positive argument is used as given; zero or less falls back to the agent.aging setting
        // in milliseconds, and to 240000 (four minutes) when that setting is missing, empty or not
        // a number.
        if (aging <= 0) {
            final String value;
            if ((value = AppSettings.getInstance().getInstance().getSetting("agent.aging")) != null && !value.isEmpty()) {
                try {
                    aging = Integer.parseInt(value);
                }
                catch (Exception ex) {
                    AgentManager2._log.warn("Cannot convert agent aging value. Default value will be used.", ex);
                    aging = 240000;
                }
            }
            else {
                aging = 240000;
            }
        }
        int index = 0;
        for (final AgentServer agentServer : this.agents) {
            // A server whose lastRequest is -1, as set on start and stop, always counts as aged
            // here, because the difference exceeds any int aging.
            if (System.currentTimeMillis() - agentServer.lastRequest > aging && agentServer.running) {
                // Returns the port configured for the slot index, not the server; -1 means no
                // running server is aged.
                return computeAgentPort(index);
            }
            ++index;
        }
        return -1;
    }
    
    public final int findFreeAgent(final LicenseFeature licenseFeature) {
        int n = 0;
        for (final AgentServer agentServer : this.agents) {
            if (agentServer.running) {
                boolean b = false;
                AgentManager.getInstance();
                // A running server counts as busy when any locked controller uses its port.
                for (final Controller controller : AgentManager.getLockedControllers()) {
                    if (controller != null && controller.port == agentServer.port) {
                        b = true;
                    }
                }
                // The license check uses the slot index, so the first unlocked running server
                // whose slot allows the feature wins.
                if (!b && LicenseManager.getInstance().isAllowed(licenseFeature, n)) {
                    return computeAgentPort(n);
                }
            }
            ++n;
        }
        return -1;
    }
    
    public final AgentServer getAgentByPort(final int port) {
        for (final AgentServer agentServer : this.agents) {
            if (agentServer.port == port) {
                return agentServer;
            }
        }
        return null;
    }
    
    public final AgentServer getAgentByClientId(final String clientId) {
        final Iterator<AgentServer> iterator = this.agents.iterator();
        // A null clientId matches nothing, and the comparison ignores case.
        while (clientId != null && iterator.hasNext()) {
            final AgentServer agentServer;
            if (clientId.equalsIgnoreCase((agentServer = iterator.next()).clientID)) {
                return agentServer;
            }
        }
        return null;
    }
    
    static {
        AgentManager2._log = Logger.getLogger(AgentManager2.class);
        AgentManager2.instance = null;
    }
}
