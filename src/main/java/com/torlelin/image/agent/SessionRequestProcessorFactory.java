/*
 * Maps each XML-RPC request to the Controller that executes it. getRequestProcessor finds or
 * creates the ClientSession for the request's session ID in ControllerManager.clients and marks it
 * touched and running. It then starts the watchdog, runs the controller's pre-execution steps and
 * reports the command about to execute. notifyAboutToExecute picks the registered definition
 * matching the request's argument count and fills parameters from it with the request's values.
 */
package com.torlelin.image.agent;

import com.torlelin.config.AgentFlags;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.imagestudio.commands.CommandDefinition;
import com.torlelin.imagestudio.commands.CommandParam;
import com.torlelin.imagestudio.commands.CommandRegistry;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;

class SessionRequestProcessorFactory implements RequestProcessorFactoryFactory.RequestProcessorFactory {
    final ControllerManager manager;

    SessionRequestProcessorFactory(ControllerManager manager) {
        this.manager = manager;
    }

    @Override
    public synchronized Object getRequestProcessor(XmlRpcRequest request) {
        Controller controller = null;
        String methodName = null;
        String sessionID = null;
        try {
            // In add-on mode the shared helper is returned at once, skipping session bookkeeping
            // and every pre-execution step below.
            if (AgentFlags.uftAddon) {
                return QtpAddinControllerHelper.getInstance();
            }
            // A reflection failure here jumps to the catch while controller is still null, so a
            // fresh controller is created there.
            manager.getClientSocket(request);

            methodName = request.getMethodName();
            // The request must be a SessionRequest; its session ID is the key into the clients
            // map.
            sessionID = ((SessionRequest) request).getSessionId();
            if (!(ControllerManager.clients.containsKey(sessionID))) {
                // On the first request for an ID, the controller type follows the method name
                // prefix, and listeners hear the new count.
                ClientSession clientSession = new ClientSession(manager, manager.createController(methodName, sessionID));
                ControllerManager.clients.put(sessionID, clientSession);
                controller = clientSession.getController();
                ControllerManager.notifyListeners();
            } else {
                ControllerManager.clients.get(sessionID).touch();
                controller = manager.getController(sessionID);
            }

            manager.setTime(sessionID);
            // Marking the session running keeps ClientWatchDog from expiring it until the flag is
            // cleared.
            manager.setRunning(sessionID, true);
            if (controller != null) {
                controller.updatePostScreen();
            }

            ClientWatchDog.getInstance();
        } catch (Exception ex) {
            ControllerManager.log.error(ex.getMessage(), ex);
            if (controller == null) {
                ControllerManager.log.error("No controller was identified");
                // This controller is returned without being put in the clients map.
                controller = manager.createController(methodName, sessionID);
            }
        }
        // Pre-execution steps run on both paths, including after a failure above.
        controller.preExecutionChecking(manager.lastSegment(methodName));
        controller.initCommandParams();
        notifyAboutToExecute(request, controller, manager.lastSegment(methodName));
        return controller;
    }

    private void notifyAboutToExecute(XmlRpcRequest request, Controller controller, String cmd) {
        try {
            List<CommandDefinition> defs = CommandRegistry.getInstance().getDefinitions(cmd);
            if (defs == null) {
                controller.aboutToExecute(cmd, null, null);
            } else {
                // The first definition with as many parameters as the request has arguments wins.
                // Given definitions taking 1 and 2 parameters, a 2-argument request picks the
                // second.
                CommandDefinition target = defs.stream()
                        .filter(manager.paramCountMatcher(request))
                        .findFirst()
                        .orElse(null);
                // With no match, target is null and paramCount is 0, so the controller gets the
                // command name, null and an empty list.
                int paramCount = manager.paramCount(target);
                controller
                        .aboutToExecute(cmd, target, IntStream
                                .iterate(0, i -> i + 1).limit(paramCount)
                                .mapToObj(i -> buildParam(i, target.getParams(), request))
                                .collect(Collectors.toList()));
            }
        } catch (Exception ex) {
            // A failure while matching or building parameters still fires aboutToExecute, with a
            // null definition and null arguments.
            ControllerManager.log.error("Can't fire aboutToExecute " + cmd, ex);
            controller.aboutToExecute(cmd, null, null);
        }
    }

    private CommandParam buildParam(int paramIndex, List<CommandParam> paramsDefinition, XmlRpcRequest request) {
        // Parameter i gets its definition from entry i and its value from request argument i; the
        // value is set on the object that clone() returns.
        CommandParam param = (CommandParam) paramsDefinition.get(paramIndex).clone();
        param.setValue(toParamString(request.getParameter(paramIndex)));
        return param;
    }

    /**
     * Strings pass through, while numbers and booleans become their text, so 5 gives "5" and true
     * gives "true". Anything else, including null, arrays and maps, gives null.
     */
    private String toParamString(Object val) {
        if (val instanceof String) {
            return (String) val;
        }
        if (val instanceof Number) {
            return "" + val;
        }
        if (val instanceof Boolean) {
            return Boolean.toString((Boolean) val);
        }
        return null;
    }
}
