/*
 * Handles a JSON wire protocol new-session request: it parses desiredCapabilities, obtains a
 * controller keyed by a backend session id, locks a device on a background thread with a time
 * limit, then builds a command factory, registers it in the shared sessions map and runs the
 * create-session command. For Chrome capabilities it also posts a session request to the device's
 * chromedriver endpoint and swaps the returned session id for the client's. The inherited
 * sessionCapabilities map is used here to map a device serial to its chromedriver session id. The
 * handled failures after the controller is obtained pass it to bindController, and after
 * registration also remove the session, before writing SESSION_NOT_CREATED.
 */
package com.torlelin.image.agent.appium.jsonwp;

import com.torlelin.device.Device;
import com.torlelin.device.DeviceInfoImpl;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.adb.DeviceManager;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.AgentUrlResolver;
import com.torlelin.image.agent.appium.Capability;
import com.torlelin.image.agent.appium.SessionCapabilities;
import com.torlelin.image.agent.appium.backend.capabilities.CapabilityReader;
import com.torlelin.image.agent.appium.backend.commands.CommandFactoryImpl;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.ContextType;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.appsetup.AppConfig;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSortedMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class NewSessionHandler extends JsonwpCommandHandler {
    private static Logger _log = Logger.getLogger(NewSessionHandler.class.getName());
    /**
     * When the client sends this key, its value becomes the session id instead of a random UUID.
     */
    private static final String CLOUD_SESSION_ID_KEY = "experitestCloudSessionId";

    public NewSessionHandler(Map<String, CommandFactory> sessions,
                             Map<String, String> sessionCapabilities,
                             CommandName commandInfo) {
        super(sessions, sessionCapabilities, commandInfo);
    }

    @Override
    public void handle(Request request, Response response) {
        super.processRequest(request, response);
        if (!isMethodAllowed(request, response))
            return;
        String text = request.getEntityAsText();
        Map<String, Object> caps = parseDesiredCapabilities(text);
        // Reached for an empty body, a JSON null, or a body without desiredCapabilities.
        if (caps == null) {
            writeError(null, ErrorCode.SESSION_NOT_CREATED, response, "no desiredCapabilities were sent", null);
            return;
        }
        Integer timeout = toTimeoutMillis(caps.get(Capability.NEW_COMMAND_TIMEOUT_SECONDS.capName));
        SessionCapabilities sessionCaps = new SessionCapabilities(caps);
        // The device is picked by the deviceQuery capability; without one any device will do.
        String query = Strings.nullToEmpty(sessionCaps.getQuery());
        ControllerInterface controller = null;
        // remove, not get, so the key is not passed on inside caps to the controller or the
        // command.
        String sessionId = caps.containsKey(CLOUD_SESSION_ID_KEY) ?
                (String) caps.remove(CLOUD_SESSION_ID_KEY) :
                generateSessionId();
        // Example: session id abc gives backend id clientID:jsonwp:version=1.00:abc.
        String newBackendSessionId = "clientID:jsonwp:version=1.00:" + sessionId;
        controller = ControllerManager.getInstance().getOrCreateController(null, newBackendSessionId, timeout);
        controller.setAppiumStMode();

        final boolean useAppManager = AppConfig.useApplicationManager;
        _log.debug("Appium request to init session with desiredCapabilities " + withoutPassword(caps));
        final ControllerInterface finalController = controller;
        // With the application manager a pre-reserved device is locked; otherwise the device
        // matching the query, where an empty query accepts any device.
        Callable<Map<String, Object>> callable =
                () -> useAppManager ? finalController.lockPreReservedDevice(299000) : finalController.lockDevice(query);

        Map<String, Object> deviceMap = null;
        Future<Map<String, Object>> future = BackgroundExecutor.getInstance().submitNamedCallable("lock-device", callable);
        // The flag stays set while the lock is pending and is cleared in the finally block
        // whatever the outcome.
        ControllerManager.getInstance().setSessionFlag(newBackendSessionId, true);
        try {
            deviceMap = future.get(300, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            String errorString = "Call to lock device failed with error message " + e.getMessage();
            _log.error(errorString);
            // Cancels with interruption so a lock still running after the 300-second wait does not
            // keep going.
            future.cancel(true);
            bindController(controller, newBackendSessionId);
            writeError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, "Call to lock device failed", e);
            return;
        } finally {
            ControllerManager.getInstance().setSessionFlag(newBackendSessionId, false);
        }
        //add desired capabilities to the caps map;
        HashMap<String, Object> desiredCaps = new HashMap<>(caps);
        desiredCaps.remove(Capability.PASSWORD.capName);
        caps.put("desired", desiredCaps);
        controller.setCapabilities(caps);
        // Only an explicit status of false goes to the error branch; a missing map or missing
        // status key still proceeds.
        if (deviceMap == null || !deviceMap.containsKey("status") || ((Boolean) deviceMap.get("status")) == true) {
            //try to create new appium controller;
            try {
                CommandFactory factory = CommandFactoryImpl.create(controller);
                // Registered before the command runs, so every failure below must remove it again
                // through SessionCleanup.
                sessions.put(sessionId, factory);
                // Defaults platformName from the factory when the client left it out: android for
                // Android, otherwise ios.
                if (!caps.containsKey(Capability.PLATFORM_NAME.capName)) {
                    String os = factory.isAndroid() ? "android" : "ios";
                    caps.put(Capability.PLATFORM_NAME.capName, os);
                }
                // Runs before the command is created so a report URL, when one comes back, is part
                // of the capabilities it receives.
                addReportUrl(caps,controller);
                // Its boolean result is unused; an InternalException it throws lands in the catch
                // below and fails the session.
                createChromeDriverIfNeeded(factory, caps, deviceMap, sessionId, request, response);
                CommandResult result = factory.createCommand(commandInfo, ImmutableSortedMap.of("desiredCapabilities", caps)).execute();
                if (result.isSuccess()) {
                    _log.debug("Successfully created appium factory with sessionId " + sessionId);
                    ControllerManager.getInstance().setSessionFlag(newBackendSessionId, false);
                    writeValue(sessionId, result.value, response);
                } else {
                    SessionCleanup.removeSession(sessionId, sessions, sessionCapabilities);
                    bindController(controller, newBackendSessionId);
                    writeError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, result.getMessage(), null);
                }
            } catch (Exception e) {
                String errorString = "Failed to create appium factory with sessionId " + sessionId + ". " + e.getMessage();
                _log.error(errorString, e);
                SessionCleanup.removeSession(sessionId, sessions, sessionCapabilities);
                bindController(controller, newBackendSessionId);
                writeError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, errorString, e);
            }
        } else {
            String logLine = (String) deviceMap.get("logLine");
            String errorMessage = (String) deviceMap.get("errorMessage");
            String additionalInfo = "";
            // The hint is added only when the shared map already holds some session; the timeout
            // is shown in seconds, for example 60000 ms as 60.
            if (sessions.size() > 0) {
                additionalInfo = ". Device may not be available if previous session did not end properly using the quit command " +
                        "in such case please wait " + TimeUnit.MILLISECONDS.toSeconds(timeout) +
                        " [seconds] before trying to use the device again";
            }
            String error = errorMessage + " " + logLine + " " + additionalInfo;
            _log.error(error);
            bindController(controller, newBackendSessionId);
            writeError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, error, null);
        }

    }

    /**
     * Returns false when Chrome is not requested or the device map has no serial, and true once
     * the request was forwarded to chromedriver; a failed forward throws.
     */
    private boolean createChromeDriverIfNeeded(CommandFactory factory, Map<String, Object> caps, Map<String, Object> deviceMap, String sessionId,
                                            Request request, Response response) {
        if (!CapabilityReader.isChrome(caps)) {
            _log.debug("createChromeDriverForDeviceIfNeeded: will not use chrome driver " +
                    "because of capabilities="+withoutPassword(caps));
            return false;
        }
        // The serial comes from the sn entry of the lock result; without it no chromedriver
        // session is started.
        String deviceSernum = deviceMap == null ? null : (String) deviceMap.get("sn");
        if (deviceSernum == null)
            return false;
        Device device = DeviceManager.getInstance().getDeviceBySerialNumber(deviceSernum);
        DeviceInfoImpl deviceInfo = device.getDeviceInfo();
        if( !AppConfig.useApplicationManager) {
            // Without the application manager, remote devices are not supported with the 'Chrome' capability.
            if(deviceInfo.isRemote()) {
                String errorMsg = "Appium studio does not support yet 'Chrome' capability for remote devices." +
                        "Please use 'Chromium' capability instead.";
                _log.error(errorMsg);
                throw new InternalException(new Exception(errorMsg), errorMsg, "OPERATION_FAILURE");
            }
        }
        String deviceSerial = deviceInfo.getSerialNumber();
        factory.setWebUrl(deviceSerial);

        AgentUrlResolver resolver = AgentUrlResolver.forDevice(deviceSerial);
        String baseUrl = resolver.getUrl().toString();
        // Any earlier chromedriver session for this device is ended before the new one is
        // requested.
        endChromeDriverSession(deviceSerial, caps, baseUrl);

        Map<String, Object> sessionRequestMap = buildChromeSessionRequest(deviceSerial);
        String jsonSessionRequest = new Gson().toJson(sessionRequestMap).toString();

        // The new session is posted to the /session path of the device's agent URL.
        String urlToReportHandler = baseUrl + "/session";
        HttpResponse forwardedResponse = null;
        try {
            forwardedResponse = sendHttpRequest(urlToReportHandler, baseUrl, jsonSessionRequest, "POST");
        } catch (IOException e) {
            if (forwardedResponse == null || forwardedResponse.getStatusLine() == null) {
                response.setStatus(Status.SERVER_ERROR_INTERNAL);
            }
            else {
                response.setStatus(Status.valueOf(forwardedResponse.getStatusLine().getStatusCode()));
            }
            _log.error("Could not forward init-session request to chrome driver", e);
            throw new InternalException(e, "Could not forward init-session request to chrome driver", "OPERATION_FAILURE");
        }
        try {
            Representation entity = null;
            String responseContent = IOUtils.toString(forwardedResponse.getEntity().getContent(), "UTF-8");
            try {
                // Gson parses the body into an untyped map, from which only the sessionId entry is
                // read.
                Map<String, Object> existingSessionResponse = new Gson().fromJson(responseContent, Map.class);
                String chromeDriverSessionId = (String) existingSessionResponse.get("sessionId");
                factory.setReportTitle(chromeDriverSessionId);
                factory.setContextType(ContextType.WEB);
                // Stored by device serial so endChromeDriverSession can close it on the next
                // Chrome session for this device.
                sessionCapabilities.put(deviceSerial, chromeDriverSessionId);
                // Replace the chrome driver session id with the session id returned to the client.
                if (chromeDriverSessionId != null) {
                    // Example: body with sessionId cd1 and client session abc is rewritten so
                    // every cd1 reads abc.
                    responseContent = responseContent.replaceAll(chromeDriverSessionId, sessionId);
                }
                entity = new StringRepresentation(responseContent, MediaType.APPLICATION_JSON);
                entity.setCharacterSet(CharacterSet.UTF_8);
            } finally {
                // Runs even when parsing throws, in which case the entity is set to null.
                response.setEntity(entity);
            }
        } catch (IOException e) {
            _log.error("Could not read content of forwarded init-session response", e);
            throw new InternalException(e, "Could not read content of forwarded init-session response", "OPERATION_FAILURE");
        }
        // The client sees the status code chromedriver returned.
        response.setStatus(Status.valueOf(forwardedResponse.getStatusLine().getStatusCode()));
        return true;
    }

    /**
     * Builds {desiredCapabilities: {browserName: Chrome, chromeOptions: {androidPackage:
     * com.android.chrome, androidDeviceSerial: serial}}}.
     */
    private Map<String, Object> buildChromeSessionRequest(String deviceSernum) {
        Map<String, Object> inner1 = new HashMap<>();
        inner1.put("androidPackage", "com.android.chrome");
        inner1.put("androidDeviceSerial", deviceSernum);

        Map<String, Object> inner2 = new HashMap<>();
        inner2.put("chromeOptions", inner1);
        inner2.put("browserName", "Chrome");

        Map<String, Object> desiredCaps = new HashMap<>();
        desiredCaps.put("desiredCapabilities", inner2);
        return desiredCaps;
    }

    /**
     * Closes chromedriver on Android device controllers, then closes the previous session: first
     * the one recorded for this serial, removed so it is closed once, else the
     * oldChromeDriverSessionId capability.
     */
    private void endChromeDriverSession(String deviceSerial, Map<String, Object> caps, String baseUrl) {
        Device device = DeviceManager.getInstance().getDeviceBySerialNumber(deviceSerial);
        if (device != null && device instanceof AndroidDeviceController) {
            ((AndroidDeviceController) device).closeChromeDriver();
        }

        String chromeDriverSessionId = this.sessionCapabilities.remove(deviceSerial);
        if (chromeDriverSessionId == null) {
            chromeDriverSessionId = (String) caps.get("oldChromeDriverSessionId");
        }

        if (chromeDriverSessionId != null) {
            closeChromeSession(chromeDriverSessionId, baseUrl);
        }
    }

    /**
     * In case of no protocol, we use http. If it ends with port 443 we use https and drop the port.
     * An address that already has a protocol is returned as is.
     * Example: host.example:443 becomes https://host.example
     *
     * @param address address of agent.
     * @return return endpoint for a given address.
     */
    public static String toHttpUrl(String address) {
        if (address.toLowerCase().startsWith("http://") || address.toLowerCase().startsWith("https://")) {
            return address;
        }
        int index = address.lastIndexOf(':');
        if (index < 0) {
            return "http://" + address;
        }
        String portStr = address.substring((index + 1));
        if ("443".equals(portStr)) {
            return "https://" + address.substring(0, index);
        }
        return "http://" + address;
    }
    /**
     * Asks the controller for a new report test on a background thread, waiting at most 60
     * seconds. A timeout or failure only logs and cancels the task, so session creation continues
     * without reportUrl.
     */
    private void addReportUrl(Map<String, Object> caps,ControllerInterface controller) {
        Callable<String> callable = ()->controller.createNewManagerTest();
        Future<String> future = BackgroundExecutor.getInstance().submitNamedCallable("create-test-manager", callable);
        try {
            String reportUrl = future.get(60, TimeUnit.SECONDS);
            if (reportUrl != null){
                caps.put("reportUrl", reportUrl);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _log.error("Get timeout on create report in reporter, reportUrl is not updated",e);
            future.cancel(true);
        }
    }

    private String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    // Copy of the capabilities without the password, for logging.
    private static Map<String, Object> withoutPassword(Map<String, Object> caps) {
        Map<String, Object> copy = new HashMap<>(caps);
        copy.remove(Capability.PASSWORD.capName);
        return copy;
    }

    /**
     * Numbers in the returned map are Double, as Gson parses untyped JSON numbers. Returns null
     * for an empty or null body, and the cast result is null when desiredCapabilities is absent.
     */
    private Map<String, Object> parseDesiredCapabilities(String text) {
        Gson gson = new Gson();
        Map map = gson.fromJson(text, Map.class);
        if (map == null) {
            return null;
        }
        return (Map<String, Object>) map.get("desiredCapabilities");
    }
}
