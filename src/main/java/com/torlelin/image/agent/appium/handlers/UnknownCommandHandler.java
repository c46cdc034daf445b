/*
 * Answers every request routed to it with an UNKNOWN_COMMAND error tagged with the request's
 * session id, after running the base class's dispatch step. It never reads the sessions map or
 * creates commands.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.agent.appium.backend.commands.CommandDefinition;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class UnknownCommandHandler extends JsonwpHandler {

    public UnknownCommandHandler(Map<String, CommandFactory> sessions, Map<String, String> sessionContexts,
            CommandDefinition command) {
        super(sessions, sessionContexts, command);
    }

    @Override
    public void handle(Request request, Response response) {
        super.dispatchToRestlet(request, response);
        sendError(getSessionId(request), ErrorCode.UNKNOWN_COMMAND, response, "Unknown command", null);
    }
}
