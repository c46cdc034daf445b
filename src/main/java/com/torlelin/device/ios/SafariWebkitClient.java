/*
 * Drives Safari's web inspector on an iOS device through the agent's IosDevicesService.
 * Construction connects and opens a web inspector connection for the device serial. After that,
 * getPortInfo lists tabs, registerPort navigates and launch runs JavaScript. Each of these throws
 * once close has cleared the alive flag.
 */
package com.torlelin.device.ios;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.IosDevicesService;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.RemoteAgentManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

public class SafariWebkitClient implements PortForwarder {

	private static final Logger _log = Logger.getLogger(SafariWebkitClient.class);

	private DeviceInfoImpl deviceInfo;
	private IosDevicesService client;
	private boolean alive = false;

	public SafariWebkitClient(DeviceInfoImpl deviceInfo)
	{
		this.deviceInfo = deviceInfo;
		connect();
	}

	/**
	 * alive becomes true only after both the service client and the web inspector connection
	 * succeed. On any failure the partially created client is closed and a RuntimeException
	 * carrying the cause is thrown.
	 */
	private void connect()
	{
		client = null;
		try
		{
			String[] hostAndPort = RemoteAgentManager.splitHostAndPort(deviceInfo.getAgentHost());
			int agentPort = Integer.parseInt(hostAndPort[1]);

			client = AgentManagementClientFactory.createIosService(hostAndPort[0], agentPort, hostAndPort[2],
					30000, deviceInfo.isSecured());

			client.createWebinspectorConnection(deviceInfo.getSerialNumber());

		}
		catch (Exception e)
		{
			_log.error("could not connect to device on " + deviceInfo.getAgentHost(), e);
			if (client != null){
				AgentManagementClientFactory.closeClient(client);
			}
			throw new RuntimeException("Could not connect to device on " + deviceInfo.getAgentHost() + ": " + e.getMessage(), e);
		}
		_log.info("Created webkit client for " + deviceInfo.getSerialNumber());
		alive = true;
	}

	@Override
	public void close()
	{
		// Clearing alive first makes repeated calls do nothing. Only the web inspector session is
		// closed, through webinspectorClose.
		if (alive){
			alive = false;
			_log.info("Closing webkit client for " + deviceInfo.getSerialNumber());
			client.webinspectorClose(deviceInfo.getSerialNumber());
		}
	}

	@Override
	public Map<Integer, Pair<String, String>> getPortInfo()
	{
		checkClosed();
		// The agent returns tab ids mapped to string arrays. Only entries with exactly two strings
		// are kept, as pairs. For example, {3: ["a","b"], 4: ["x"]} yields only tab 3.
		Map<Integer, String[]> tabsRet = client.webinspectorGetTabs(deviceInfo.getSerialNumber());

		Map<Integer, Pair<String, String>> tabs = new HashMap<Integer, Pair<String, String>>();
		for (Map.Entry<Integer, String[]> entry : tabsRet.entrySet()){
			String[] tabData = entry.getValue();
			if (tabData != null && tabData.length == 2){
				tabs.put(entry.getKey(), Pair.of(tabData[0], tabData[1]));
			}
		}

		return tabs;
	}

	@Override
	public void registerPort(String targetUrl, int port) {
		checkClosed();
		// Navigates the inspected page to targetUrl.
		client.webinspectorNavigate(deviceInfo.getSerialNumber(), targetUrl);
	}

	@Override
	public synchronized String launch(String script, Integer originId, int executionTimeout) {
		checkClosed();
		if (originId != null) {
			try {
				return client.webinspectorRunJs(deviceInfo.getSerialNumber(), script, originId);
			} catch (Exception e) {
				throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
			}
		} else {
			try {
				return client.webinspectorRunJs(deviceInfo.getSerialNumber(), script);
			} catch (Exception e) {
				throw new CannotEvaluateJSException("Could not evaluate javascript expression.");
			}
		}
	}


	@Override
	public boolean isAlive() {
		return alive;
	}
	
	/**
	 * Guards every operation that talks to the agent after close.
	 */
	private void checkClosed(){
		if (!alive){
			throw new RuntimeException("Webkit client was already closed.");
		}
	}
}
