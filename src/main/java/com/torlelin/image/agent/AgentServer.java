/*
 * Runs one XML-RPC web server on one port and tracks its state. startOnPort builds the server,
 * maps the "agent" handler to Controller and "qtpAgent" to QtpAddinController, and installs
 * AgentWorkerFactory so every request goes through AgentWorker. It then sets serverReady and
 * starts an AgentWatchDog thread. ensureStarted binds the port and confirms it accepts connections
 * before setting running. shutDownWebServer clears both flags, stops the watchdog and releases the
 * controllers tied to the port. The static requestTimeout is shared by all servers and read by
 * AgentWorker when it waits on a request, and buildResponse supplies the failure maps that the
 * workers return.
 */
package com.torlelin.image.agent;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.config.Settings;
import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.agent.qtpaddin.QtpAddinController;

import imagestudio.ImageStudioApp;
import imagestudio.model.AppSettings;

import java.awt.Image;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.ImageIcon;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.webserver.WebServer;

public class AgentServer
{
    static Logger _log;
    private static AgentServer instance;
    /**
     * Seconds, shared by all instances; -1 means no limit except for device lock requests, and any
     * server's startOnPort overwrites it from commandTimeOut.
     */
    static Integer requestTimeout;
    volatile long lastActivity;
    /**
     * Milliseconds of the last recorded request, or -1 when none is recorded; findAgingAgent and
     * toString read it.
     */
    long lastRequest;
    String remoteHost;
    private WebServer webServer;
    /**
     * True only after ensureStarted has confirmed the port accepts connections; shutDownWebServer
     * clears it.
     */
    boolean running;
    public int port;
    /**
     * True once startOnPort has built the server; ensureStarted rebuilds the server whenever this
     * is false, as it is again after shutDownWebServer.
     */
    public boolean serverReady;
    private AgentWatchDog listenerThread;
    private PropertyHandlerMapping handlerMapping;
    /**
     * AgentManager2.getAgentByClientId matches this case-insensitively.
     */
    String clientID;
    
    public AgentServer() {
        super();
        this.lastActivity = 0L;
        if (ImageStudioApp.silk) {
            createImage("imagestudio/resources/SilkMobile16.png", "tray icon");
        }
        else {
            createImage("imagestudio/resources/experitest Product icon_2_16.png", "tray icon");
        }
        this.lastRequest = -1L;
        this.remoteHost = null;
        this.running = false;
        // Default port until startOnPort assigns the slot's port; ensureStarted passes this field
        // when it has to build the server itself.
        this.port = Settings.AGENT_PORT;
        this.serverReady = false;
        this.listenerThread = null;
        this.handlerMapping = null;
    }
    
    public static AgentServer getInstance() {
        if (AgentServer.instance == null) {
            AgentServer.instance = new AgentServer();
        }
        return AgentServer.instance;
    }
    
    private static Image createImage(final String resourcePath, final String description) {
        final URL resource;
        // The path is resolved from the class loader root, so it has no leading slash; a missing
        // resource gives null after a warning.
        if ((resource = AgentServer.class.getClassLoader().getResource(resourcePath)) == null) {
            AgentServer._log.warn(new StringBuilder("Resource not found: ").append(resourcePath).toString());
            return null;
        }
        return new ImageIcon(resource, description).getImage();
    }
    
    /**
     * SneakyThrows lets checked exceptions from the web server setup propagate without a throws
     * clause, so callers such as AgentManager2.init and AgentStarter must catch them.
     */
    @SneakyThrows
    public final void startOnPort(final int port, final AgentManager manager) {
        this.port = port;
        AgentServer._log.info(new StringBuilder("Setting Agent to use the port: ").append(port).toString());
        final String timeout;
        // A non-numeric commandTimeOut makes Integer.valueOf throw before any server is created.
        if ((timeout = AppSettings.getInstance().getProperty("commandTimeOut")) != null) {
            AgentServer.requestTimeout = Integer.valueOf(timeout);
        }
        // The WebServer is only constructed here; it starts listening in ensureStarted.
        final WebServer webServer = new WebServer(port);
        this.webServer = webServer;
        final XmlRpcServer xmlRpcServer = webServer.getXmlRpcServer();
        (this.handlerMapping = new AgentHandlerMapping(this)).setRequestProcessorFactoryFactory(manager);
        // Allows handler methods that return void to be called remotely.
        this.handlerMapping.setVoidMethodEnabled(true);
        this.handlerMapping.addHandler("agent", Controller.class);
        this.handlerMapping.addHandler("qtpAgent", QtpAddinController.class);
        xmlRpcServer.setHandlerMapping(this.handlerMapping);
        // Every request on this server passes through AgentWorker, which adds client checks and
        // timeouts around the normal dispatch.
        xmlRpcServer.setWorkerFactory(new AgentWorkerFactory(xmlRpcServer));
        // Set before the watchdog starts, so ensureStarted will not rebuild this server.
        this.serverReady = true;
        (this.listenerThread = new AgentWatchDog(port)).setDaemon(true);
        this.listenerThread.start();
    }
    
    // Builds a failure response map.
    public static Map<String, Object> buildResponse(final String sessionId, final Integer localPort, final String errorText, final String logText) {
        // Null inputs become an empty string or port 0 so every key holds a value; status false,
        // throwException true, report true, found false and time 0 are fixed.
        final HashMap<String, Object> hashMap;
        (hashMap = new HashMap<String, Object>()).put("status", false);
        hashMap.put("time", 0);
        String errorMessage;
        if (errorText == null) {
            errorMessage = "";
        }
        else {
            errorMessage = errorText;
        }
        hashMap.put("errorMessage", errorMessage);
        String logLine;
        if (logText == null) {
            logLine = "";
        }
        else {
            logLine = logText;
        }
        hashMap.put("logLine", logLine);
        hashMap.put("report", true);
        String clientID;
        if (sessionId == null) {
            clientID = "";
        }
        else {
            clientID = sessionId;
        }
        hashMap.put("clientID", clientID);
        int port;
        if (localPort == null) {
            port = 0;
        }
        else {
            port = localPort;
        }
        hashMap.put("port", port);
        hashMap.put("throwException", true);
        hashMap.put("found", false);
        return hashMap;
    }
    
    public final boolean ensureStarted(final AgentManager manager) {
        // A server that is already running returns true at once without touching the port.
        if (!this.running) {
            // After shutDownWebServer serverReady is false, so a restart first rebuilds the server
            // on the same port.
            if (!this.serverReady) {
                this.startOnPort(this.port, manager);
            }
            // Starting clears the request history, and the lastRequest of -1 makes this server
            // count as aged in AgentManager2.
            this.lastRequest = -1L;
            this.remoteHost = null;
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                // retry binding the port for up to 20 seconds
                while (true) {
                    // The deadline is checked before each attempt; with a one-second pause after
                    // each failure, about 20 quick failures fit before it ends.
                    if (System.currentTimeMillis() - currentTimeMillis > 20000L) {
                        throw new Exception();
                    }
                    try {
                        // start alone does not prove the port is listening, so a loopback
                        // connection with a 5-second timeout confirms it before the loop ends.
                        this.webServer.start();
                        final Socket socket = new Socket();
                        socket.connect(new InetSocketAddress("127.0.0.1", this.port), 5000);
                        socket.close();
                        break;
                    }
                    catch (Exception ex) {
                        AgentServer._log.error(new StringBuilder("Failed to bound port ").append(this.port).toString(), ex);
                        try {
                            // The server is shut down so the next round can call start again;
                            // errors from this shutdown are ignored.
                            this.webServer.shutdown();
                        }
                        catch (Exception ex2) {}
                        // An interrupt during this pause also reaches the outer catch and gives a
                        // false result.
                        Thread.sleep(1000L);
                    }
                }
            }
            catch (Exception ex3) {
                // running stays false, and AgentStarter then tells the user to start the agent by
                // hand.
                return false;
            }
        }
        this.running = true;
        AgentServer._log.info(new StringBuilder("Agent Started: ").append(this.port).toString());
        return true;
    }
    
    @Override
    public String toString() {
        // The text is "Stopped", or "Running" followed by details only when a request has been
        // recorded together with its host.
        if (!this.running) {
            return "Stopped";
        }
        final StringBuilder sb;
        (sb = new StringBuilder()).append("Running ");
        if (this.lastRequest != -1L && this.remoteHost != null) {
            sb.append(", ");
            final String remoteHost = this.remoteHost;
            final String host = "127.0.0.1".equals(remoteHost) ? this.remoteHost : (("0:0:0:0:0:0:0:1".equals(remoteHost) ? this.remoteHost : remoteHost));
            // Loopback clients, IPv4 or IPv6, are left out of the text.
            if (!"127.0.0.1".equals(host) && !"0:0:0:0:0:0:0:1".equals(host)) {
                sb.append(host).append(",");
            }
            // Whole minutes since the last request, so 150000 ms shows as 2 min.
            sb.append(" (").append((System.currentTimeMillis() - this.lastRequest) / 60000L).append(" min)");
            AgentManager.getInstance();
            Controller controllerByPort;
            // The controller registered for this port is preferred; the fallback from
            // getController is dropped when its client id starts with "clientid" in any letter
            // case.
            if ((controllerByPort = AgentManager.getControllerByPort(this.port)) == null && (controllerByPort = AgentManager.getInstance().getController(this.port)) != null && controllerByPort.getClientID() != null && controllerByPort.getClientID().toLowerCase().startsWith("clientid")) {
                controllerByPort = null;
            }
            boolean found = false;
            final StringBuilder deviceList = new StringBuilder();
            if (controllerByPort != null) {
                boolean first = true;
                for (final String serialNumber : controllerByPort.getActiveDevicesSN().keySet()) {
                    Device device;
                    // Serial numbers that DeviceManager cannot find are skipped.
                    if ((device = DeviceManager.getInstance().findDeviceBySerialNumber(serialNumber)) == null) {
                        continue;
                    }
                    final String deviceInfo = String.valueOf(device.getDeviceInfo());
                    if (!first) {
                        deviceList.append(",");
                    }
                    first = false;
                    deviceList.append(deviceInfo);
                    found = true;
                }
            }
            // When no known device is found, no device list is appended.
            if (!found) {
                return sb.toString();
            }
            sb.append("(").append(deviceList).append(")");
        }
        return sb.toString();
    }
    
    public final void shutDownWebServer() {
        // Does nothing unless running, so a server that never bound its port is left as it is.
        if (this.running) {
            this.lastRequest = -1L;
            this.remoteHost = null;
            // Cleared before the shutdown so other threads stop treating this server as running.
            this.running = false;
            this.webServer.shutdown();
            AgentServer._log.info(new StringBuilder("Agent Stopped: ").append(this.port).toString());
            // Waits one second after the shutdown, then clears serverReady so the next
            // ensureStarted builds a fresh WebServer through startOnPort.
            ImageStudioHelpers.sleep(1000L);
            this.serverReady = false;
            (this.listenerThread).stop = true;
            this.listenerThread.interrupt();
            AgentManager.getInstance();
            // Every controller bound to this port is released; null entries are skipped.
            final Iterator<Controller> iterator = AgentManager.getControllersByPort(this.port).iterator();
            while (iterator.hasNext()) {
                Controller controller;
                if ((controller = iterator.next()) == null) {
                    continue;
                }
                controller.releaseController();
            }
        }
    }
    
    static {
        AgentServer._log = Logger.getLogger(AgentServer.class.getName());
        AgentServer.instance = null;
        AgentServer.requestTimeout = -1;
    }
}
