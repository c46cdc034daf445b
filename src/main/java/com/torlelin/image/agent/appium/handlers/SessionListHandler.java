/*
 * Answers a GET with a JSON array with one entry for each session in the shared map that still has
 * a controller in AgentRegistry, giving its id and empty capabilities. The body is the bare array,
 * not the usual sessionId/status/value envelope.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentRegistry;
import com.torlelin.image.agent.appium.backend.commands.CommandDefinition;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class SessionListHandler extends JsonwpHandler {

	public SessionListHandler(Map<String, CommandFactory> sessions, Map<String, String> sessionContexts,
			CommandDefinition command) {
		super(sessions, sessionContexts, command);
	}

	@Override
	public void handle(Request request, Response response) {
		// Runs only the base Restlet handling, skipping the parent's command dispatch, then
		// accepts only GET.
		super.dispatchToRestlet(request, response);

		if (!checkMethodName(request, response, "get")) {
			return;
		}

		ArrayList<Map<String, Object>> sessionsList = new ArrayList<Map<String, Object>>();
		for (String sessionId : this.sessions.keySet()) {
			String clientId = "clientID:"+"jsonwp:version=1.00:"+sessionId;

			ControllerInterface controller  = AgentRegistry.getInstance().getController(clientId);

			// Sessions without a registered controller are left out of the list.
			if(controller == null){
				continue;
			}
			Map<String, Object> session = new HashMap<String, Object>();
			session.put("id", sessionId);
			session.put("capabilities", new HashMap<String, Object>());

			sessionsList.add(session);
		}

		Gson gson = new Gson();
		sendJson(gson.toJson(sessionsList), response);
	}

}
