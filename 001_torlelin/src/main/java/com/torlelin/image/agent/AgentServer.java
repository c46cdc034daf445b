/*
 * Runs one XML-RPC web server through which clients call the agent. getInstance hands out a single
 * shared AgentServer. configure reads the command timeout, builds the WebServer on the chosen port
 * and registers the handlers, and start brings the server up, calling configure first if needed.
 * shutDownWebServer stops the server, marks it unconfigured and releases every controller.
 * toString reports the current state, the last client and that client's devices.
 */
package com.torlelin.image.agent;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.Controller;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.Waiter;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;

public class AgentServer {
	static Logger _log = Logger.getLogger(AgentServer.class.getName());
	private static AgentServer instance = null;
	/**
	 * Stays -1 unless configure finds a commandTimeOut property; being static, it holds the last
	 * value read for all callers.
	 */
	static Integer commandTimeout = -1;

	private volatile long requestCount = 0;
	/**
	 * lastRequest and remoteHost are reset to -1 and null on start and stop, and toString adds
	 * session details only when both are set.
	 */
	long lastRequest = -1;
	String remoteHost = null;

	private WebServer webServer;
	private boolean running = false;
	private int port = 8889;
	private boolean configured = false;
	private PropertyHandlerMapping mapping = null;

	public static synchronized AgentServer getInstance() {
		if (instance == null) {
			instance = new AgentServer();
		}
		return instance;
	}

	/**
	 * Replaces any earlier server object with a new, unstarted WebServer on newPort. A non-numeric
	 * commandTimeOut makes Integer.valueOf throw. SneakyThrows lets the checked
	 * ClassNotFoundException from Class.forName escape without a throws clause.
	 */
	@SneakyThrows
	public void configure(int newPort, RequestHandlerFactory requestHandlerFactory) {
		port = newPort;
		_log.info("Setting Agent to use the port: " + newPort);


		String timeout = ImageStudioConfiguration.getInstance2().getProperty3("commandTimeOut");

		if (timeout != null) {
			commandTimeout = Integer.valueOf(timeout);
		}

		webServer = new WebServer(newPort);
		XmlRpcServer xmlRpcServer = webServer.getXmlRpcServer();

		mapping = new AgentHandlerMapping(this);
		mapping.setRequestProcessorFactoryFactory(requestHandlerFactory);
		mapping.setVoidMethodEnabled(true);
		mapping.addHandler("agent", Controller.class);
		// This handler class is loaded by name at runtime, and only when the agent is neither a
		// cloud client nor running with the add-in disabled.
		if (!AgentFlags.cloudClient && !AgentFlags.qtpAddinDisabled) {
			mapping.addHandler("qtpAgent",
					Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController"));
		}

		xmlRpcServer.setHandlerMapping(mapping);
		xmlRpcServer.setWorkerFactory(new AgentWorkerFactory(xmlRpcServer));
		      
		configured = true;
		
	}

	static Map<String, Object> pingResponse() {
		HashMap<String, Object> v = new HashMap<String, Object>();
		v.put("status", true);
		v.put("pong", true);
		return v;
	}

	/**
	 * Null message, log line or client ID become empty strings, so every key in the failure map
	 * carries a non-null value.
	 */
	public static Map<String, Object> errorResponse(String clientID,
			String errorMessage, String serializationError) {
		HashMap<String, Object> v = new HashMap<String, Object>();
		v.put("status", false);
		v.put("time", 0);
		v.put("errorMessage", errorMessage==null?"":errorMessage);
		v.put("logLine", serializationError==null?"":serializationError);
		v.put("report", true);
		v.put("clientID", clientID==null?"":clientID);
		v.put("port", "N/A");
		v.put("throwException", true);
		v.put("found", false);
		return v;
	}

	/**
	 * Returns true at once when already running. Otherwise it retries webServer.start for up to 20
	 * seconds; throwing at the deadline lands in the outer catch and yields false with running
	 * unchanged. A failed attempt shuts the server down and sleeps one second, and an interrupt
	 * during that sleep also returns false.
	 */
	public boolean start(RequestHandlerFactory requestHandlerFactory) {
		if (!running) {
			if (!configured)
				configure(port, requestHandlerFactory);

			lastRequest = -1;
			remoteHost = null;
			final int portLocal = port;
			try {
				final long startTime = System.currentTimeMillis();
				while (true) {
					if (System.currentTimeMillis() - startTime > 1000 * 20)
						throw new Exception();
					try {
						webServer.start();
						// Proxy.NO_PROXY keeps any configured proxy out of the check, so a
						// successful 5-second connect shows the port accepts local connections.
						Socket checkSocket = new Socket(Proxy.NO_PROXY);
						checkSocket.connect(new InetSocketAddress("127.0.0.1", portLocal), 5000);
						checkSocket.close();
						break;
					} catch (Exception e) {
						_log.error("Failed to bound port " + portLocal, e);
						try{
							webServer.shutdown();
						}catch(Exception e2){
						}
						Thread.sleep(1000);
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		running = true;
		_log.info("Agent Started: " + port);
		return true;
	}

	@Override
	public String toString() {
		if (!running) {
			return "Stopped";
		}
		StringBuilder str = new StringBuilder();
		str.append("Running ");
		if (lastRequest != -1 && remoteHost != null) {
			str.append(", ");
			if (!"127.0.0.1".equals(remoteHost)
					&& !"0:0:0:0:0:0:0:1".equals(remoteHost)) {
				str.append(remoteHost + ",");
			}
			// Integer division gives whole minutes, e.g. 150 000 ms since the last request shows
			// as 2 min.
			str.append(" (" + (System.currentTimeMillis() - lastRequest)
					/ (1000 * 60) + " min)");
			
			Collection<Controller> controllers = ControllerManager.getInstance().getControllers();
			boolean printedSomething = false;
			StringBuilder deviceStr = new StringBuilder();
			// addComma true means no device written yet; after the first device it turns false, so
			// each later device is preceded by a comma.
			boolean addComma = true;
			if (controllers != null) {
				addComma = true;
				for (Controller clientController : controllers) {
					Collection<String> activeDevicesSerialNumbers = clientController.getActiveDevicesSN().keySet();
					for (String sn : activeDevicesSerialNumbers) {
						Device device = DeviceManager.getInstance().getDeviceBySerialNumber(sn);
						if (device != null) {
							String deviceStrRep = "" + device.getDeviceInfo();
							if (!addComma) {
								deviceStr.append(",");
							}
							addComma = false;
							deviceStr.append(deviceStrRep);
							printedSomething = true;
						}
					}
				}
			}
			if (printedSomething) {
				str.append("(");
				str.append(deviceStr);
				str.append(")");
			}
		}
		return str.toString();
	}

	public void shutDownWebServer() {
		if (running) {
			lastRequest = -1;
			remoteHost = null;
			running = false;
			webServer.shutdown();
			_log.info("Agent Stopped: " + port);
			Waiter.sleep(1000);
			// With configured false, the next start runs configure again and builds a new
			// WebServer instead of reusing the stopped one.
			configured = false;
			
			// Release all controllers
			Collection<Controller> controllers = ControllerManager.getInstance().getControllers();
			controllers.forEach((controller) -> {
				if (controller != null) {
					controller.releaseController();
				}
			});
			
		}
	}

	public boolean isRunning() {
		return running;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Clearing configured makes the next start rebuild the server on the new port; a server that
	 * is already running is not touched.
	 */
	public void setPort(int port) {
		this.configured = false;
		this.port = port;
	}

	protected long getRequestCount() {
		return this.requestCount;
	}

	protected void incrementRequestCount() {
		this.requestCount++;
	}

}
