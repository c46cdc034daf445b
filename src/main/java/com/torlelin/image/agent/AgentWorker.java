/*
 * Handles every XML-RPC request on an agent server. execute wraps the request in ClientIdRequest
 * to take off the client id, checks the client's version, binds a waiting client to the server's
 * local port, and waits or warns when another client holds that port. The call itself runs through
 * executeRequest: ping requests run inline, and all others run as an ExecuteTask on the
 * ProcessManager pool with an optional timeout. Every return path passes a result map through
 * sanitizeResponse and clears the client's keep-alive flag in AgentManager; a success also records
 * the client's time first.
 */
package com.torlelin.image.agent;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.utils.executor.ProcessManager;

import imagestudio.ImageStudioApp;
import imagestudio.scriptbuilder.CommandCatalog;
import imagestudio.model.AppSettings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcServerWorker;
import org.apache.xmlrpc.server.XmlRpcServerWorkerFactory;

final class AgentWorker extends XmlRpcServerWorker
{
    /**
     * Source of the expected client version for Java clients.
     */
    private AgentWorkerFactory factory;
    
    AgentWorker(final AgentWorkerFactory factory, final XmlRpcServerWorkerFactory xmlRpcServerWorkerFactory) {
        super(xmlRpcServerWorkerFactory);
        this.factory = factory;
    }
    
    @Override
    public final Object execute(final XmlRpcRequest xmlRpcRequest) {
        final ClientIdRequest clientIdRequest;
        String methodName = (clientIdRequest = new ClientIdRequest(xmlRpcRequest)).getMethodName();
        final String name = Thread.currentThread().getName();
        final String clientId = clientIdRequest.clientId;
        // Requests without a client id, and sessions starting "clientID:UFT:QTPStatic", skip these
        // checks; the checks only log and never reject a request.
        if (clientId != null && !clientId.startsWith("clientID:UFT:QTPStatic")) {
            if (!clientId.startsWith("clientID")) {
                AgentServer._log.error(new StringBuilder("unknown sessionID - ").append(clientId).toString());
            }
            else if (clientId.startsWith("clientID:Java:")) {
                final Double parseClientVersion = parseClientVersion(clientId);
                if (!this.factory.expectedVersion.equals(parseClientVersion)) {
                    AgentServer._log.error(new StringBuilder("The client version - ").append(parseClientVersion).append(" does not match the SeeTest version - ").append(this.factory.expectedVersion).toString());
                }
            }
        }
        try {
            AgentManager.getInstance();
            // Local port of the connection the request arrived on, found by
            // AgentManager.getSocket; its reflection failures are handled by the catch below.
            final Integer localPort = AgentManager.getSocket(clientIdRequest).getLocalPort();
            final AgentManager agentManager = AgentManager.getInstance();
            final ClientEntry clientEntry;
            // A client waiting in clients moves to clientsById once lockPort gives it this port;
            // ids starting "localport:" in any letter case are never moved.
            if (localPort >= 0 && clientId != null && !clientId.toLowerCase().startsWith("localport:") && (clientEntry = agentManager.clients.get(clientId)) != null && agentManager.lockPort(localPort, clientId)) {
                AgentManager.clientsById.put(clientId, clientEntry);
                agentManager.clients.remove(clientId);
            }
            // Only methods that CommandCatalog marks as needing the agent are held back when the
            // port belongs to another client.
            if (!AgentManager.getInstance().isPortFreeFor(clientId, localPort, false) && CommandCatalog.getInstance().requiresAgent(methodName)) {
                if (AppSettings.getInstance().isWaitForBusyAgent()) {
                    // wait up to 14 seconds for the agent to become free
                    int i;
                    // Rechecks once a second; after 14 checks that all find the port busy, i
                    // reaches 14 and the client gets a failure that points to the ReleaseClient
                    // help page.
                    for (i = 0; i < 14 && !AgentManager.getInstance().isPortFreeFor(clientId, localPort, false); ++i) {
                        AgentServer._log.warn("The Agent is busy");
                        ImageStudioHelpers.sleep(1000L);
                    }
                    if (i >= 14) {
                        final StringBuilder sb = new StringBuilder("The execution agent is currently in use by another client. See ");
                        AppSettings.getInstance();
                        final Map<String, Object> buildResponse = AgentServer.buildResponse(clientId, localPort, sb.append(AppSettings.getHelpUrl()).append("#ReleaseClient._command.htm").toString(), "Execution session was not initialized or timed out.");
                        AgentManager.getInstance();
                        AgentManager.setKeepAlive(clientId, false);
                        return sanitizeResponse(buildResponse);
                    }
                }
                // Reached when waiting is off or the port freed in time; the warning is logged and
                // the request runs anyway.
                AgentServer._log.warn("The execution agent is currently in use by another client.");
            }
        }
        catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
            final String message = new StringBuilder("Unexpected exception while trying to process xml rpc request:").append(ex.getMessage()).toString();
            AgentServer._log.warn(message, ex);
            final Map<String, Object> buildResponse2 = AgentServer.buildResponse(clientId, 0, message, new StringBuilder("Could not perform ").append(methodName).toString());
            AgentManager.getInstance();
            AgentManager.setKeepAlive(clientId, false);
            return sanitizeResponse(buildResponse2);
        }
        Object result;
        try {
            // Any method name containing "pingserver", in any letter case, runs on this worker
            // thread with no pool task and no timeout.
            if (methodName.toLowerCase().contains("pingserver")) {
                result = this.executeRequest(clientIdRequest, clientId);
            }
            else {
                // Drops the 6-character "agent." prefix for thread names and log text only; the
                // request passed on still carries the full method name.
                if (methodName.toLowerCase().startsWith("agent.")) {
                    methodName = methodName.substring(6);
                }
                // The thread name shows the method while it runs, and the finally block restores
                // it.
                Thread.currentThread().setName(name + "-" + methodName);
                // Runs the call as an ExecuteTask so this thread can wait with a timeout and
                // cancel it.
                final Future<Object> submitCallable = ProcessManager.getInstance().submitCallable(name + "-" + methodName + "-executor", new ExecuteTask(this, clientIdRequest, clientId));
                boolean isDeviceLockRequest;
                // Device selection and locking requests always get a bounded wait, even when no
                // timeout is configured.
                if (clientIdRequest.getMethodName().toLowerCase().contains("setdevice") || clientIdRequest.getMethodName().toLowerCase().contains("lockdevice")) {
                    isDeviceLockRequest = true;
                }
                else {
                    isDeviceLockRequest = false;
                }
                try {
                    // The wait is at least 300 seconds: with the default requestTimeout of -1 a
                    // setDevice call waits max(-1, 300) = 300 s, and a timeout of 600 waits 600 s;
                    // with no timeout, any other method waits without limit.
                    if (AgentServer.requestTimeout > 0 || isDeviceLockRequest) {
                        result = submitCallable.get(Math.max(AgentServer.requestTimeout, 300), TimeUnit.SECONDS);
                    }
                    else {
                        result = submitCallable.get();
                    }
                }
                catch (InterruptedException | ExecutionException | TimeoutException ex) {
                    // cancel(true) interrupts the task if it is still running.
                    submitCallable.cancel(true);
                    final String logText = methodName + " - execution failed.";
                    String errorText;
                    // The cause's message is preferred, because for an ExecutionException it holds
                    // the handler's own error.
                    if (ex.getCause() == null) {
                        errorText = ex.getMessage();
                    }
                    else {
                        errorText = ex.getCause().getMessage();
                    }
                    final Map<String, Object> buildResponse3 = AgentServer.buildResponse(clientId, 0, errorText, logText);
                    AgentManager.getInstance();
                    AgentManager.setKeepAlive(clientId, false);
                    return sanitizeResponse(buildResponse3);
                }
            }
        }
        catch (Throwable t) {
            // Any other failure also releases the client from AgentManager, which the timeout path
            // does not do.
            AgentServer._log.error("Agent worker exception", t);
            final String message = new StringBuilder("Unexpected exception while trying to process xml rpc request:").append(t.getMessage()).toString();
            final Map<String, Object> buildResponse4 = AgentServer.buildResponse(clientId, 0, message, new StringBuilder("Could not perform ").append(methodName).toString());
            AgentManager.getInstance();
            AgentManager.releaseClient(clientId);
            AgentManager.getInstance();
            AgentManager.setKeepAlive(clientId, false);
            return sanitizeResponse(buildResponse4);
        }
        finally {
            // Runs on every return inside the try, including the failure returns.
            Thread.currentThread().setName(name);
        }
        AgentManager.getInstance();
        AgentManager.setTime(clientId);
        AgentManager.getInstance();
        AgentManager.setKeepAlive(clientId, false);
        return sanitizeResponse(result);
    }
    
    // Reads the number after "version=" up to the next ':' in the session id.
    private static Double parseClientVersion(final String sessionId) {
        try {
            final int index;
            // Without the marker the version is 0.0, which the caller logs as a mismatch unless
            // the expected version is also 0.0.
            if ((index = sessionId.indexOf("version=")) < 0) {
                AgentServer._log.warn("The session ID does not contain the version number");
                return 0.0;
            }
            final String substring;
            // Example: "clientID:Java:version=12.5:x" leaves "12.5:x" after the marker, which is
            // cut at the colon to 12.5.
            return Double.valueOf((substring = sessionId.substring(index + 8)).substring(0, substring.indexOf(58)));
        }
        catch (Exception ex) {
            AgentServer._log.error("need to update the client", ex);
        }
        return 0.0;
    }
    
    /**
     * Dispatches through the standard worker and handler mapping; a Map result is returned as it
     * is, and anything else is wrapped as a single "text" entry, so callers always get a map.
     */
    final Map<String, Object> executeRequest(final XmlRpcRequest xmlRpcRequest, final String clientId) {
        try {
            final Object execute;
            if ((execute = super.execute(xmlRpcRequest)) instanceof Map) {
                return (Map<String, Object>)execute;
            }
            return Collections.singletonMap("text", (Object)String.valueOf(execute));
        }
        catch (XmlRpcException ex) {
            AgentServer._log.error("XML RPC server exception", ex);
            // The client keeps its session after a handler error only when keepClientOnError is
            // set.
            if (!ImageStudioApp.keepClientOnError) {
                AgentManager.getInstance();
                AgentManager.releaseClient(clientId);
            }
            return AgentServer.buildResponse(clientId, 0, "Unexpected exception while trying to process xml rpc request", ex.getMessage());
        }
    }
    
    // Replaces null values in a result map with the text "null".
    private static Object sanitizeResponse(final Object value) {
        Object put = null;
        // A null result becomes an empty map, so the reply still carries a map.
        if (value == null) {
            AgentServer._log.warn("Response is null.");
            return new HashMap<String, Object>();
        }
        if (value instanceof Map) {
            final Map<String, Object> map;
            for (final String str : (map = (Map<String, Object>)value).keySet()) {
                // Null values are replaced in the same map the caller passed; the set of keys does
                // not change.
                if (map.get(str) == null) {
                    AgentServer._log.error(new StringBuilder("Null response value in XMLRPC result map for key ").append(str).toString());
                    map.put(str, put = "null");
                }
            }
            return map;
        }
        // A result that is not a map is logged as unexpected and returned unchanged.
        put = value;
        AgentServer._log.warn("Invalid response type.");
        AgentServer._log.warn(new StringBuilder("Response type is ").append(value.getClass()).toString());
        AgentServer._log.warn(new StringBuilder("Response value is ").append((Object)value.toString()).toString());
        return put;
    }
}
