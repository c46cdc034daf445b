/*
 * Keeps one controller per client session in a shared concurrent map, creates it on the first
 * request and returns the same one afterwards, and tells listeners whenever the count changes.
 * Before a command runs, executeCommand stamps the session's time and running flag, then finds the
 * step's documentation by the last segment of the command name. It passes the controller copies of
 * the documented parameters filled with the request values. Device binding runs under one lock so
 * that two sessions cannot own the same serial number. close deletes the run-data directory and
 * retries once.
 */
package com.torlelin.image.agent;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.DeviceType;
import com.torlelin.device.Device;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.appconfig.AppConfiguration;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.controller.ControllerContext;
import com.torlelin.image.agent.controller.ControllerFactory;
import com.torlelin.image.agent.qtpaddin.QtpAddinControllerHelper;
import com.torlelin.imagestudio.documentation.CommandRegistry;
import com.torlelin.imagestudio.documentation.MethodDocumentation;
import com.torlelin.imagestudio.documentation.StepInfo;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import imagestudio.model.AppSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ControllerManager implements ExecutionReporter {
    static Logger log = Logger.getLogger(ControllerManager.class);
    public static final File rundataDir = new File(AppConfiguration.getConfigurationFile(), "rundata");
    /**
     * Told the new controller count by notifyListeners after each registration and each removal.
     */
    private static final Set<ControllerCountListener> listeners = new HashSet<ControllerCountListener>();
    /**
     * Maps a client id to its controller handle; concurrent because requests for different
     * sessions can arrive at the same time.
     */
    static final ConcurrentHashMap<String, ControllerHandle> controllers = new ConcurrentHashMap<String, ControllerHandle>();
    private static ControllerManager instance = new ControllerManager();
    /**
     * Shared by bindDeviceToController and unbindDevice, so an ownership scan and the bind that
     * follows it are not interleaved with another bind or unbind.
     */
    private static final Object lock = new Object();
    private static final int DEFAULT_TIMEOUT = 10 * 1000;
    /**
     * Works out to 30,000 ms, three times the 10,000 ms default.
     */
    private static final int SHORT_TIMEOUT = DEFAULT_TIMEOUT * 3;

    public static final int DEFAULT_IDLE_SECONDS = 60;


    /**
     * One hour in milliseconds, given to debug-client sessions unless debug mode is disabled.
     */
    private final static int DEBUG_TIMEOUT = 60 * 60 * 1000;

    public static ControllerManager getInstance(){
        return instance;
    }

    private ControllerManager(){

    }

    /**
     * Starts the execution agent: the XML-RPC server on the "agent.port" setting.
     */
    public void init() {
        AgentServer.getInstance().startOnPort(AppSettings.getAgentPort(), AgentManager.getInstance());
        AgentManager.getInstance().startAgent();
    }
    /**
     * Both session updates are skipped when the client has no handle yet. The controller runs its
     * own checks on the bare method name before the step is announced.
     */
    public void executeCommand(ControllerInterface controller, String clientId, String commandName, List<String> params) {
        setTime(clientId);
        setSessionFlag(clientId, true);
        controller.updatePostScreen();
        // The returned instance is discarded; the call is kept only for what getInstance does on
        // first use.
        ControllerWatchDog.getInstance();
        String methodName = lastSegment(commandName);

        controller.preExecutionChecking(methodName);
        controller.initCommandParams();
        fireAboutToExecute(params, controller, methodName);
    }

    /**
     * Notifies the controller that it should have an event ready to
     * listen to an upcoming step to execute.
     *
     * @param params         The actual step parameters.
     * @param controller     The controller to be notified.
     * @param commandKeyword The name of the step, extracted without
     *                       the package name.
     */
    private void fireAboutToExecute(List<String> params, ControllerInterface controller, String commandKeyword) {

        try {
            // A keyword with no documentation is still announced, with null documentation and null
            // parameters.
            List<MethodDocumentation> stepsData = CommandRegistry.getInstance().findMethods(commandKeyword);
            if (stepsData == null) {
                controller.aboutToExecute(commandKeyword, null, null);
                return;
            }
            // Of the same-named methods, the first whose parameter count equals the number of
            // request values is chosen. If none matches, the exception goes to the catch below,
            // which announces the step without details.
            MethodDocumentation methodDocumentation = stepsData.stream()
                    .filter(matchByParameterCount(params))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("Can not find method " + commandKeyword + " with " + params.size() + " parameters"));

            int parameterCount = countParameters(methodDocumentation);
            // Builds parameterCount StepInfo copies, the i-th carrying the i-th request value; two
            // documented parameters with values ["a","b"] give two clones valued a and b.
            controller.aboutToExecute(commandKeyword,
                    methodDocumentation,
                    IntStream.iterate(0, i -> i + 1).limit(parameterCount)
                            .mapToObj(i -> cloneParameter(i, methodDocumentation.getParameters(), params))
                            .collect(Collectors.toList())
            );
        } catch (Exception e) {
            log.error("Can't fire aboutToExecute " + commandKeyword, e);
            controller.aboutToExecute(commandKeyword, null, null);
        }
    }

    private StepInfo cloneParameter(int i, List<StepInfo> parameters, List<String> params) {
        // The value goes onto the clone, not onto the StepInfo object held in the documentation
        // list.
        StepInfo result = (StepInfo) parameters.get(i).clone();
        result.setValue(params.get(i));
        return result;
    }

    /**
     * Returns the session's controller and creates and registers it on first sight. If two
     * requests race for a new client, putIfAbsent lets the loser adopt the stored handle, and the
     * controller it built is dropped. On any exception, a new unregistered controller is built
     * when none was found.
     */
    public ControllerInterface getOrCreateController(String command, String clientId, Integer timeout) {
        ControllerInterface controller = null;
        try {
            if (!controllers.containsKey(clientId)) {
                int opTimeout = resolveTimeout(clientId, timeout);
                ControllerHandle handle = new ControllerHandle(createController(command, clientId), opTimeout);
                if (controllers.putIfAbsent(clientId, handle) != null) {
                    handle = controllers.get(clientId);
                }
                controller = handle.getController();
                notifyListeners();
            } else {
                // session already exist in the map
                controllers.get(clientId).updateLastUpdateTime();
                controller = getExistingController(clientId);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            if (controller == null) {
                log.error("No controller was identified");
                controller = createController(command, clientId);
            }
        }
        return controller;
    }

    /**
     * An explicit timeout wins. Otherwise an id starting "clientID:Debug:Client" gets 3,600,000
     * ms, or 30,000 when DISABLE_DEBUG_MODE is true. A json-wire id gets 30,000, and any other id
     * 10,000.
     */
    private int resolveTimeout(String clientid, Integer timeout) {
        int result = DEFAULT_TIMEOUT;
        if (timeout != null) {
            result = timeout;
        } else {
            boolean debugDisabled = ImageStudioConfiguration.getInstance().getBoolean(ProjectProperty.DISABLE_DEBUG_MODE);
            if (clientid.startsWith("clientID:Debug:Client")) {
                result = debugDisabled ? SHORT_TIMEOUT : DEBUG_TIMEOUT;
            } else if (clientid.startsWith("clientID:jsonwp:version=1.00:")) {
                result = SHORT_TIMEOUT;
            }
        }
        return result;
    }

    private int countParameters(MethodDocumentation methodDocumentation) {
        // Null documentation or a null parameter list counts as zero, so no parameters are built.
        return methodDocumentation == null || methodDocumentation.getParameters() == null ?
                0 : methodDocumentation.getParameters().size();

    }

    private Predicate<MethodDocumentation> matchByParameterCount(List<String> parameters) {
        // Compares sizes only, so among same-named methods with equal counts the first in the list
        // wins regardless of parameter types.
        return d -> d.getParameters().size() == parameters.size();
    }

    private String lastSegment(String commandName) {
        // split takes a regex, hence the escaped dot; "a.b.Click" yields "Click", and a name
        // without dots comes back whole.
        String[] segments = commandName.split("\\.");
        return segments[segments.length - 1];
    }

    @Override
    public void setSessionFlag(String clientId, boolean isRunning) {
        if (clientId == null || controllers.get(clientId) == null)
            return;
        controllers.get(clientId).setRunning(isRunning);
    }

    public void addListener(ControllerCountListener l) {
        listeners.add(l);
    }

    public void removeListener(ControllerCountListener l) {
        listeners.remove(l);
    }

    private ControllerInterface createController(String commandName, String clientId) {
        // Names starting with "qtpAgent" get the add-in controller, loaded by reflection through
        // its String constructor with the client id. Others come from ControllerFactory, and any
        // failure is rethrown as an INTERNAL_ERROR InternalException.
        boolean qtp = commandName != null && commandName.startsWith("qtpAgent");
        try {
            if(qtp){
                return (ControllerInterface)Class.forName("com.torlelin.image.agent.qtpaddin.QtpAddinController").getDeclaredConstructor(String.class).newInstance(clientId);
            }else{
                return ControllerFactory.createController(clientId);
            }

        } catch (Exception e) {
            throw new InternalException(e, "Fail to create controller", "INTERNAL_ERROR");
        }
    }

    public ControllerInterface getExistingController(String clientId){
        // In add-in mode the helper singleton is returned for every client id and the map is not
        // consulted.
        if(AgentFlags.uftAddon){
            //code should execute only on qtp addin mode
            return QtpAddinControllerHelper.getInstance();
        }

        ControllerHandle h = controllers.get(clientId);
        if(h != null) {
            return h.getController();
        }
        return null;
    }
    public Collection<ControllerInterface> getAllControllers(){
        // A new list each call, so callers can iterate it while controllers are added or removed.
        List<ControllerInterface> res = new ArrayList<>();
        for(ControllerHandle handle : controllers.values()){
            res.add(handle.getController());
        }
        return res;
    }
    @Override
    public int getStatusCode(String deviceSN) {
        for(ControllerInterface ci : getAllControllers()){
            if(ci.ownsDeviceBySN(deviceSN)){
                // The code is the port of the agent that serves the owning controller.
                return AgentServer.getInstance().port;
            }
        }
        return -1;
    }

    ControllerInterface findControllerByDevice(String deviceSN){
        // The serial number first goes through the device manager; a null result ends the search
        // with null.
        deviceSN =DeviceManager.getInstance().resolveSerialNumber(deviceSN);
        if(deviceSN !=null){
            for (ControllerInterface ci : getInstance().getAllControllers()) {
                if(ci.ownsDeviceBySN(deviceSN)){
                    return  ci;
                }
            }
        }
        return null;
    }

    public boolean bindDeviceToClient(ControllerContext context, Device device) {
        // A context that is itself a controller is used directly; otherwise the controller is
        // looked up by client id, and a missing one is an error.
        ControllerInterface controller = context instanceof ControllerInterface ? (ControllerInterface) context :  getExistingController(context.getClientId());
        if(controller == null) {
            throw new IllegalStateException("could not find controller for " + context);
        }
        return bindDeviceToController(controller, device);

    }
    boolean bindDeviceToController(ControllerInterface controller, Device device) {
        synchronized (lock) {
            // Every other controller is checked first; one that already owns the device's serial
            // rejects the bind as USER_INPUT_ERROR. The target itself is skipped by a
            // case-insensitive client-id comparison.
            for(ControllerInterface ci: getAllControllers()){
                if(ci.getClientID().equalsIgnoreCase(controller.getClientID())){
                    continue;
                }
                String deviceSN = device.getDeviceInfo().getSerialNumber();
                if (deviceSN == null ) {
                    if( device.getDeviceInfo().getDeviceType() == DeviceType.IOS || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP ){
                        //for iOS devices SN is host-IP
                        deviceSN = device.getDeviceInfo().getHost();
                    }
                }
                if(ci.ownsDeviceBySN(deviceSN)){
                    String message = "Device " + device.getDeviceInfo().getName()
                            + " is not available. It is currently used by client with sessionID: "
                            + ci.getClientID();
                    log.error(message);
                    throw new InternalException(null, message, "USER_INPUT_ERROR");
                }
            }

            // An iOS device without a serial number is identified by its host instead; any other
            // device without one cannot be bound.
            String deviceSN = device.getDeviceInfo().getSerialNumber();
            if (deviceSN == null) {
                if(device.getDeviceInfo().getDeviceType() == DeviceType.IOS || device.getDeviceInfo().getDeviceType() == DeviceType.IOS_APP) {
                    deviceSN = device.getDeviceInfo().getHost();
                }
            }
            if (deviceSN == null) {
                throw new IllegalStateException("Could not deduce serial number of a device " +
                        device.getDeviceInfo() + " to assign to a controller.");

            }
            return controller.bindDeviceBySN(deviceSN);
        }
    }


    boolean unbindDevice(ControllerInterface controller, String serialNumber) {
        synchronized (lock) {
            // Holds the same lock as binding so that an unbind cannot run in the middle of another
            // controller's ownership scan.
            return controller.unbindDeviceBySN(serialNumber);
        }
    }

    /**
     * Listeners hear of it only when an entry was actually removed; a null client id changes
     * nothing.
     */
    public void removeController(ControllerInterface controller){
        String clientID = controller.getClientID();
        if(clientID !=null){
            if (controllers.remove(clientID) != null) {
                notifyListeners();
            }
        }
    }


    /**
     * For a given client id - updates the last update time of its controller.
     *
     * @param clientId the client whose controller is touched
     */
    @Override
    public void setTime(String clientId) {
        if (clientId == null || controllers.get(clientId) == null)
            return;
        controllers.get(clientId).updateLastUpdateTime();
    }

    static void notifyListeners() {
        // Each listener gets the map size as read once at the start of the call.
        int size = controllers.size();
        for (ControllerCountListener l : listeners) {
            l.onControllerCountChanged(size);
        }
    }

    /**
     * Notifies the controller that a client execution has been finished.
     *
     * @param clientID The controller with the notification.
     */
    @Override
    public void logMessage(String clientID) {
        if(clientID == null){
            return;
        }
        // An id with no registered handle has nothing to release.
        ControllerHandle handle = controllers.get(clientID);
        if(handle == null){
            return;
        }
        // The handle stays in the map; only the controller's release runs.
        ControllerInterface controller = handle.getController();
        controller.releaseController();
    }



    /**
     * If the first delete throws, it is retried once after 200 ms. The retry also calls
     * File.delete and warns when that returns false, which includes the case where the directory
     * is already gone.
     */
    public void close() {
        try {
            if (rundataDir.exists()) {
                log.debug("Deleting " + rundataDir);
                FileUtils.deleteDirectory(rundataDir);
            }
        } catch (IOException e) {
            // retry once after a short pause
            Waiter.sleep(200);
            try {
                FileUtils.deleteDirectory(rundataDir);
                if (!rundataDir.delete()) {
                    log.warn("RUNDATA_DIR does not exist or cannot be deleted.");
                }
            } catch (IOException e1) {

                log.warn("Cannot remove rundata dir", e1);
            }
        }
    }


}
