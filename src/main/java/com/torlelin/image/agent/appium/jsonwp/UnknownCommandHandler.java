/*
 * Fallback handler that answers every request with an UNKNOWN_COMMAND error. It runs the shared
 * request processing first and echoes the session id taken from the request, without checking the
 * method or whether that session exists.
 */
package com.torlelin.image.agent.appium.jsonwp;

import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;

import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class UnknownCommandHandler extends JsonwpCommandHandler {
    public UnknownCommandHandler(Map<String, CommandFactory> sessions,
                                 Map<String, String> sessionCapabilities,
                                 CommandName commandInfo) {
        super(sessions, sessionCapabilities, commandInfo);
    }

    @Override
    public void handle(Request request, Response response) {
        super.processRequest(request, response);
        String sessionId = getSessionId(request);
        writeError(sessionId, ErrorCode.UNKNOWN_COMMAND, response, "Unknown command", null);
    }
}
