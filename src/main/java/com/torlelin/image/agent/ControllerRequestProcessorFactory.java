/*
 * Turns each incoming XML-RPC request into the object that serves it. This is the session's
 * controller after its command has been prepared, or in add-in mode one shared helper returned
 * without any preparation.
 */
package com.torlelin.image.agent;

import com.torlelin.config.AgentFlags;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory.RequestProcessorFactory;

/**
 * This request processor factory creates a controller per session.
 */
class ControllerRequestProcessorFactory implements RequestProcessorFactory
{
	private ControllerManager controllerManager;

	public ControllerRequestProcessorFactory(ControllerManager controllerManager)
	{
		this.controllerManager = controllerManager;
	}

	@Override
	public Object getRequestProcessor(XmlRpcRequest pRequest)
	{
		if (AgentFlags.uftAddon)
		{
			return QtpAddinControllerHelper.getInstance();
		}
		String commandName = pRequest.getMethodName();
		// The cast requires the request to be a SessionRequest; its session id is the key that
		// ties requests to one controller.
		String clientId = ((SessionRequest) pRequest).getSessionId();
		List<String> params = extractParameters(pRequest);
		ControllerInterface controller = controllerManager.getOrCreateController(commandName,
				clientId, null);
		controllerManager.executeCommand(controller, clientId, commandName, params);
		return controller;
	}

	private List<String> extractParameters(XmlRpcRequest pRequest)
	{
		List<String> params = new ArrayList<>(pRequest.getParameterCount());
		for (int i = 0; i < pRequest.getParameterCount(); i++)
		{
			Object parameter = pRequest.getParameter(i);
			// Non-null parameters are kept in their String form and nulls stay null, so the list's
			// size matches the request's parameter count for documentation matching.
			params.add(parameter == null ? null : String.valueOf(parameter));
		}
		return params;
	}

}
