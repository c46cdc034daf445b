/*
 * Chooses the Controller that serves each incoming XML-RPC request. The client ID comes from the
 * request when client IDs are on, otherwise from the local port as localPort:<port>, and it
 * selects or creates a ClientEntry in AgentManager.clientsById. Pings sent to a port owned by
 * another client are answered by that port's controller without changing its state. For the chosen
 * controller the factory locks the port for real client IDs, records request time and owner on the
 * port's AgentServer, resets command parameters for session commands, and moves the entry when the
 * controller is bound to another port. Any failure yields a fresh controller on port -1.
 */
package com.torlelin.image.agent;

import com.torlelin.image.agent.qtpaddin.QtpAddinController;

import com.torlelin.config.AgentFlags;
import imagestudio.model.AppSettings;
import imagestudio.scriptbuilder.CommandCatalog;

import java.net.Socket;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestProcessorFactory;

final class XmlRpcControllerFactory implements RequestProcessorFactory
{
    private AgentManager registry;

    XmlRpcControllerFactory(final AgentManager registry) {
        this.registry = registry;
    }

    /**
     * Synchronized, so requests through this factory update the shared maps one at a time.
     */
    public synchronized Object getRequestProcessor(final XmlRpcRequest request) {
        String methodName = null;
        try {
            // With the UFT add-on flag set, every request goes to the single QtpAddinController.
            if (AgentFlags.uftAddon) {
                return QtpAddinController.getInstance();
            }
            String clientId = null;
            final Socket socket = AgentManager.getSocket(request);
            final Integer port = socket.getLocalPort();
            if (AppSettings.getInstance().useClientIds()) {
                // With client IDs on, the request is expected to be a ClientIdRequest.
                clientId = ((ClientIdRequest)request).clientId;
            }
            boolean hasToCreateController = true;
            // A port-derived ID never locks the port.
            if (clientId == null) {
                clientId = "localPort:" + Integer.toString(socket.getLocalPort());
                hasToCreateController = false;
            }
            methodName = request.getMethodName();
            // An unknown static UFT client gets a controller bound to a free port, or adopts the
            // client ID of a persistent owner already on the port.
            if (clientId.startsWith("clientID:UFT:QTPStatic") && !AgentManager.clientsById.containsKey(clientId)) {
                if (AgentManager.clientIdByPort.get(port) == null) {
                    this.registry.createController(port, methodName, clientId);
                    hasToCreateController = false;
                }
                else {
                    final ClientEntry clientInfo = AgentManager.clientsById.get(AgentManager.clientIdByPort.get(port));
                    final ClientEntry entry = clientInfo;
                    final ClientEntry sameEntry = clientInfo;
                    if (clientInfo.persistent) {
                        final ClientEntry persistentEntry = entry;
                        clientId = entry.controller.getClientID();
                    }
                }
            }
            boolean isPingRequest = false;
            // Three ping forms: ITestable_Run with agent.pingServer as parameter 1,
            // agent.pingServer, and qtpAgent.pingServer.
            if ((methodName.equalsIgnoreCase("qtpAgent.ITestable_Run") && request.getParameter(1) != null && request.getParameter(1).equals("agent.pingServer")) || methodName.equals("agent.pingServer") || methodName.equals("qtpAgent.pingServer")) {
                isPingRequest = true;
            }
            if (isPingRequest) {
                Controller pingController = null;
                try {
                    // A ping to a port owned by another client is answered by the first controller
                    // on that port; lookup failures are logged and handled as an ordinary ping.
                    if (AgentManager.clientIdByPort.get(port) != null && !AgentManager.clientIdByPort.get(port).equalsIgnoreCase(clientId)) {
                        pingController = AgentManager.getControllersByPort(port.intValue()).get(0);
                    }
                }
                catch (Exception ex) {
                    AgentManager.log.warn("Unexpected exception while processing ping XMLRPC request", ex);
                }
                if (pingController != null) {
                    return pingController;
                }
                // Pings never lock a port.
                hasToCreateController = false;
            }
            boolean clientIdChanged = false;
            // Set when the port has no owner or a different one and the method is not a known
            // command; it can stop the AgentServer owner from being overwritten.
            if ((AgentManager.clientIdByPort.get(port) == null || !clientId.equalsIgnoreCase(AgentManager.clientIdByPort.get(port))) && !CommandCatalog.getInstance().isKnownCommand(methodName)) {
                clientIdChanged = true;
            }
            Controller controller = null;
            if (!AgentManager.clientsById.containsKey(clientId)) {
                ClientEntry newEntry;
                if (isPingRequest) {
                    // A ping with no entry gets a controller on port -1, stored under the key -1.
                    newEntry = new ClientEntry(this.registry, this.registry.createController(-1, methodName, null), -1, methodName.startsWith("qtpAgent"));
                    AgentManager.clientsById.put("-1", newEntry);
                }
                else {
                    // Method names starting with qtpAgent mark the entry for that protocol.
                    newEntry = new ClientEntry(this.registry, this.registry.createController(port, methodName, clientId), port, methodName.startsWith("qtpAgent"));
                    AgentManager.clientsById.put(clientId, newEntry);
                }
                final ClientEntry createdEntry = newEntry;
                controller = newEntry.controller;
            }
            else {
                AgentManager.clientsById.get(clientId).updateLastActivity();
                final ClientEntry existingEntry;
                controller = (existingEntry = AgentManager.clientsById.get(clientId)).controller;
            }
            if (hasToCreateController) {
                this.registry.lockPort(port, clientId);
            }
            // An ID already on the controller is kept.
            if (controller.getClientID() == null) {
                controller.setClientID(clientId);
            }
            if (!isPingRequest) {
                AgentManager.log.info(port + " : Controller starting : " + methodName);
            }
            final AgentServer server = AgentManager2.getInstance().getAgentByPort(port);
            if (server != null) {
                final long now = System.currentTimeMillis();
                final AgentServer agentServer = server;
                final long requestTime = now;
                // Updated for every request, pings included.
                server.lastRequest = now;
                // The agent keeps its owner unless the owner is unset or the same client
                if (!isPingRequest && (!clientIdChanged || server.clientID == null || server.clientID.equalsIgnoreCase(clientId))) {
                    final String clientID = clientId;
                    final AgentServer targetServer = server;
                    server.clientID = clientID;
                    final String hostAddress = socket.getInetAddress().getHostAddress();
                    final AgentServer updatedServer = server;
                    server.remoteHost = hostAddress;
                }
            }
            // Every session command answers from a fresh status; the queries about the agent itself answer outside it
            if (!"agent.getAvilableAgentPort".equals(methodName) && !"agent.getAvailableAgentPort".equals(methodName) && !"agent.getDevicesInformation".equals(methodName) && !isPingRequest) {
                controller.initCommandParams();
            }
            AgentManager.setTime(clientId);
            // Keep-alive is requested only for clients whose port gets locked.
            AgentManager.setKeepAlive(clientId, hasToCreateController);
            PortWatchDog.getInstance();
            // A controller bound to another port has its entry moved to this port, and the
            // controller's port is locked for this client.
            if (controller.port != port.intValue() && AgentManager.clientsById.get(clientId) != null && !isPingRequest) {
                AgentManager.clientsById.get(clientId).setPort(port);
                this.registry.lockPort(Integer.valueOf(controller.port), clientId);
            }
            return controller;
        }
        catch (Exception e) {
            AgentManager.log.error(e.getMessage(), e);
            AgentManager.log.error("No controller was identified");
            // methodName is null if the failure happened before it was read.
            return this.registry.createController(-1, methodName, null);
        }
    }
}
