/*
 * Answers GET with the JVM's os.arch, os.name and os.version properties as {"os": {...}}, with
 * HTTP 200. It uses no session or command factory, and any other verb gets a 405 from
 * isMethodNamed.
 */
package com.torlelin.image.agent.appium.jsonwp;

import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.Response;

public class OsInfoHandler extends JsonwpCommandHandler
{
    public OsInfoHandler(Map<String, CommandFactory> sessions, Map<String, String> sessionCapabilities, CommandName commandInfo)
    {
        super(sessions, sessionCapabilities, commandInfo);
    }

    @Override
    public void handle(Request request, Response response)
    {
        // Uses only the base Restlet handling, so no session check or command execution from the
        // parent takes place.
        super.processRequest(request, response);

        if (!isMethodNamed(request, response, "get")) {
            return;
        }

        Map<String, String> osInfo = new HashMap<>();
        osInfo.put("os.arch", System.getProperty("os.arch"));
        osInfo.put("os.name", System.getProperty("os.name"));
        osInfo.put("os.version", System.getProperty("os.version"));

        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put("os", osInfo);
        String json = new Gson().toJson(valueMap);
        writeJson(json, response);
    }
}
