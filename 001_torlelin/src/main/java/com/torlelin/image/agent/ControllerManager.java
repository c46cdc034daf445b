/*
 * Serves as the single agent-wide hub for client sessions. init starts the XML-RPC agent server
 * with this object as the source of its processor factory. SessionRequestProcessorFactory fills
 * the static clients map from incoming requests, and ClientWatchDog expires idle entries from it.
 * Controllers are looked up per session or per device serial, and bindDevice and unbindDevice
 * serialize device ownership changes on a shared lock. Session adds and removals report the new
 * count to the registered listeners, and close deletes the rundata directory.
 */
package com.torlelin.image.agent;

import com.torlelin.config.AgentFlags;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.imagestudio.commands.CommandDefinition;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.utils.Waiter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.RequestProcessorFactoryFactory;
import org.apache.xmlrpc.webserver.Connection;
import org.apache.xmlrpc.webserver.RequestData;

public class ControllerManager implements RequestHandlerFactory {
    static Logger log = Logger.getLogger(ControllerManager.class);
    /**
     * Working directory under the application data directory; close() deletes it with all its
     * contents.
     */
    public static final File rundataDir = new File(AppConfiguration.getDataDir(), "rundata");
    /**
     * Static and shared by every caller; each listener receives the active session count from
     * notifyListeners.
     */
    private static final Set<SessionCountListener> listeners = new HashSet<>();
    private final RequestProcessorFactoryFactory.RequestProcessorFactory requestProcessorFactory = new SessionRequestProcessorFactory(
            this);
    /**
     * Maps session ID to session and is shared across the package. SessionRequestProcessorFactory
     * adds entries, and removeController and ClientWatchDog remove them. The latter two also
     * synchronize on this map object.
     */
    static ConcurrentHashMap<String, ClientSession> clients = new ConcurrentHashMap<>();
    private static ControllerManager instance = new ControllerManager();
    /**
     * Guards device binding in bindDevice and unbindDevice; removals from the session map use the
     * clients monitor instead.
     */
    private static final Object lock = new Object();

    public static ControllerManager getInstance() {
        return instance;
    }

    private ControllerManager() {
    }

    /**
     * Starts the execution agent: the XML-RPC server, on the agent.port setting when one is set.
     */
    public void init() {
        AgentServer server = AgentServer.getInstance();
        String port = ImageStudioConfiguration.getInstance2().getProperty3("agent.port");
        if (port != null && !port.trim().isEmpty()) {
            // A value with non-digit characters makes parseInt throw NumberFormatException out of
            // init; a missing or blank value leaves the server's own port.
            server.setPort(Integer.parseInt(port.trim()));
        }
        // A failed start is only logged, so init returns normally either way.
        if (!server.start(this)) {
            log.error("Failed to start the agent on port " + server.getPort());
        }
    }

    @Override
    public RequestProcessorFactoryFactory.RequestProcessorFactory getRequestProcessorFactory(Class claz) {
        // The same factory serves every class argument, so all processor lookups go through
        // SessionRequestProcessorFactory.
        return requestProcessorFactory;
    }

    int paramCount(CommandDefinition cd) {
        // Zero for a null definition or one without a parameter list, so a missing match yields an
        // empty argument list.
        return cd == null || cd.getParams() == null ? 0 : cd.getParams().size();
    }

    Predicate<CommandDefinition> paramCountMatcher(XmlRpcRequest request) {
        // Keeps definitions whose declared parameter count equals the request's argument count;
        // getParams() must be non-null here.
        return cd -> cd.getParams().size() == request.getParameterCount();
    }

    final String lastSegment(String methodName) {
        // Splits on literal dots: "agent.click" gives "click", a name with no dot is returned
        // whole, and "" gives "". split drops trailing empty segments, so "a.b." yields "b".
        String[] segments = methodName.split("\\.");
        return segments[segments.length - 1];
    }

    public void setRunning(String sessionId, boolean newState) {
        // Unknown or null session IDs are ignored; ClientWatchDog never expires a session while
        // this flag is true.
        if (sessionId != null && clients.get(sessionId) != null) {
            clients.get(sessionId).setRunning(newState);
        }
    }

    public void addListener(SessionCountListener newListener) {
        // Both adders write to the same set, so adding a listener already present has no effect.
        listeners.add(newListener);
    }

    public void registerListener(SessionCountListener listener) {
        listeners.add(listener);
    }

    Controller createController(String methodName, String sessionId) {
        // Method names starting with "qtpAgent" get a controller class loaded by name and built
        // through its String constructor; a null name gets a plain Controller.
        boolean qtpAccess = methodName != null && methodName.startsWith("qtpAgent");
        try {
            if (qtpAccess) {
                Class addinClass = Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController");
                Constructor ctr = addinClass.getDeclaredConstructor(String.class);
                return (Controller) ctr.newInstance(sessionId);
            } else {
                return new Controller(sessionId);
            }
        } catch (Exception e) {
            // Any reflective failure, such as a missing class or constructor or an exception
            // thrown by it, surfaces as an INTERNAL_ERROR InternalException.
            throw new InternalException(e, "Fail to create controller", InternalException.INTERNAL_ERROR);
        }
    }

    public Socket getClientSocket(XmlRpcRequest request) {
        try {
            // Requires the request config to be the webserver's RequestData; the private socket
            // field of its Connection is read by reflection.
            Connection connection = ((RequestData) request.getConfig()).getConnection();
            Field socketField = connection.getClass().getDeclaredField("socket");
            socketField.setAccessible(true);
            return (Socket) socketField.get(connection);
        } catch (Throwable t) {
            // Any failure, checked or not, propagates unwrapped through rethrow.
            throw rethrow(t);
        }
    }

    public Controller getController(String sessionID) {
        // With the add-on flag set, every session ID maps to the one shared helper; otherwise an
        // unknown ID yields null.
        if (AgentFlags.uftAddon) {
            return QtpAddinControllerHelper.getInstance();
        }
        ClientSession session = clients.get(sessionID);
        return session != null ? session.getController() : null;
    }

    public Collection<Controller> getControllers() {
        // Takes a snapshot of the controllers at call time; sessions added or removed later do not
        // change the returned list.
        List<Controller> cs = new ArrayList<>();
        for (ClientSession session : clients.values()) {
            cs.add(session.getController());
        }
        return cs;
    }

    public int getAgentPort2(String sn) {

        // The serial is matched as given, unlike in findControllerForDevice. Any owning controller
        // yields the single port from AgentManager, and no owner gives -1.
        for (Controller cc : getControllers()) {
            if (cc.ownsDeviceBySN(sn)) {
                return AgentManager.getInstance().getAgentPort();
            }
        }
        return -1;
    }

    public String getClientIdForDevice(String sn) {
        Controller controller = findControllerForDevice(sn);
        if (controller != null) {
            return controller.getClientID();
        }
        return null;
    }

    public Controller findControllerForDevice(String deviceId) {
        // Device IDs are first resolved to a serial. An unresolved ID or a device with no owner
        // returns null, and with several owners the first in map iteration order wins.
        String sn = DeviceManager.getInstance().resolveSerialNumber(deviceId);
        if (sn != null) {
            for (Controller controller : getInstance().getControllers()) {
                if (controller.ownsDeviceBySN(sn)) {
                    return controller;
                }
            }
        }
        return null;
    }

    public void bindDevice(Controller controller, Device device) {
        // Holding lock across the ownership check and the bind keeps two concurrent bindDevice
        // calls from both claiming one serial.
        synchronized (lock) {
        	 Controller oldController = null;
             for (Controller c : getControllers()) {
                 // Controllers with the same client ID, compared ignoring case, are skipped, so
                 // rebinding a device to its current owner passes the check.
                 if (!c.getClientID().equalsIgnoreCase(controller.getClientID())) {
                	 String deviceSN = device.getDeviceInfo().getSerialNumber();
                     // iOS devices without a serial fall back to their host value, the same rule
                     // used for the bind below.
                     if (deviceSN == null && (device.getDeviceInfo().getDeviceType() == DeviceType.IOS || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
                		 deviceSN = device.getDeviceInfo().getHost();
                     }
                     if (c.ownsDeviceBySN(deviceSN)) {
                         oldController = c;
                         String currMsg = "Device " + device.getDeviceInfo().getName()
                                 + " is not available. It is currently used by client with sessionID: " + oldController.getClientID();
                         log.error(currMsg);
                         // Binding a device held by another client fails as a user input error
                         // naming that client's session ID.
                         throw new InternalException(null, currMsg, InternalException.USER_INPUT_ERROR);
                     }
                 }
             }

        		String deviceSN = device.getDeviceInfo().getSerialNumber();
                if (deviceSN == null && (device.getDeviceInfo().getDeviceType() == DeviceType.IOS || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP)) {
                	deviceSN = device.getDeviceInfo().getHost();
                }
                // A device with no key even after the iOS fallback is rejected before any binding
                // happens.
                if(deviceSN == null) {
                	throw new IllegalStateException("Could not deduce serial number of a device " + device.getDeviceInfo() + " to assign to a controller.");
                }
                controller.bindDeviceBySN(deviceSN);
        }
    }

    public boolean unbindDevice(Controller controller, String sn) {
        synchronized (lock) {
            // Takes the same lock as bindDevice, so an unbind cannot interleave with another
            // client's ownership check.
            return controller.unbindDeviceBySN(sn);
        }
    }

    public void removeController(Controller controller) {
        // Synchronizes on the map object, the same monitor ClientWatchDog holds during its cleanup
        // pass. Unlike the watchdog's removal, this does not release the controller.
        synchronized (clients) {
            String clientId = controller.getClientID();
            if (clientId != null) {
                ClientSession oldSession = clients.remove(clientId);
                if (oldSession != null) {
                    // Listeners hear only about removals that actually took an entry out of the
                    // map.
                    notifyListeners();
                }
            }
        }
    }

    public void setTime(String sessionId) {
        if (clients != null && sessionId != null) {
            if (clients.get(sessionId) != null) {
                // Refreshing the access time restarts the watchdog's idle countdown for this
                // session.
                clients.get(sessionId).touch();
            }
        }
    }

    static void notifyListeners() {
        // Reports the live map size, for example 3 right after a third session is added.
        int activeSessions = clients.size();
        for (SessionCountListener sl : listeners) {
            sl.onSessionCountChanged(activeSessions);
        }
    }

    public void releaseClient(String sessionID) {
        if (sessionID == null || clients == null) {

        } else {
            ClientSession session = clients.get(sessionID);
            if (session != null) {
                // Releases the controller but leaves the session in the map; unknown or null IDs
                // do nothing.
                session.getController().releaseController();
            }
        }
    }

    public void close() {
        try {
            if (rundataDir != null) {
                if (rundataDir.exists()) {
                    log.debug("Deleting " + rundataDir);
                    FileUtils.deleteDirectory(rundataDir);
                }
            }
        } catch (IOException e) {
            // After a failed delete, waits 200 ms and tries once more, then deletes the directory
            // entry itself; a second failure is only logged.
            Waiter.sleep(200);
            try {
                FileUtils.deleteDirectory(rundataDir);
                rundataDir.delete();
            } catch (IOException e1) {
                log.warn("Cannot remove rundata dir", e1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
        // The generic cast is erased at runtime, so any Throwable, including a checked one, leaves
        // without wrapping or a throws clause. Callers write throw rethrow(t) so the compiler sees
        // the branch end.
        throw (T) thr;
    }
}
