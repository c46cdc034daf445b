/*
 * Answers GET with a JSON list of sessions, each with its id and an empty capabilities map. A
 * session appears only while ControllerManager still holds the controller for its jsonwp client
 * id.
 */
package com.torlelin.image.agent.appium.jsonwp;

import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

/**
 * Responds to Jsonwp request to get a list of all active sessions.
 */
public class SessionListHandler extends JsonwpCommandHandler {
  public SessionListHandler(Map<String, CommandFactory> sessions,
      Map<String, String> sessionCapabilities, CommandName commandInfo) {
    super(sessions, sessionCapabilities, commandInfo);
  }

  @Override
  public void handle(Request request, Response response) {
    super.processRequest(request, response);

    if (!isMethodNamed(request, response, "get")) {
      return;
    }

    List<Map<String, Object>> list = new ArrayList<>();
    for (String sessionId : sessions.keySet()) {
      // Must use the same client id format as JsonwpCommandHandler.executeCommand, or live
      // sessions would be skipped here.
      String clientID = "clientID:jsonwp:version=1.00:" + sessionId;

      if (ControllerManager.getInstance().getExistingController(clientID) == null) {
        // if does not exist, skip
        continue;
      }

      Map<String, Object> sessionInfo = new HashMap<>();
      sessionInfo.put("id", sessionId);
      // Capabilities are always written as an empty map; the sessionCapabilities map is not read
      // here.
      sessionInfo.put("capabilities", new HashMap<>());
      list.add(sessionInfo);
    }

    // The list is written bare with HTTP 200, without the sessionId/status envelope that
    // toJsonResponse builds.
    String json = new Gson().toJson(list);
    writeJson(json, response);
  }
}
