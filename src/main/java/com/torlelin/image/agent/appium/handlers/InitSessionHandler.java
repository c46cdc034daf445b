/*
 * Handles a new-session request: it parses the desired capabilities from the JSON body, obtains a
 * controller for a new client id, and locks a device on a background thread with a 300-second
 * limit. It then registers a command factory under the session id and runs the init command. When
 * browserName is "Chrome" and a device was locked, it also opens a session on the device's chrome
 * driver over HTTP and writes that driver's reply into the response, with the session id swapped.
 * The sessions and sessionContexts maps come in through the constructor and are written here.
 * Every failure after the controller is obtained releases it, and failures after the factory is
 * registered also remove the session entry, before an error is sent.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.config.AgentFlags;
import com.torlelin.device.AndroidDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentRegistry;
import com.torlelin.image.agent.AgentUrlResolver;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appium.AppiumCapability;
import com.torlelin.image.agent.appium.DeviceQuery;
import com.torlelin.image.agent.appium.backend.commands.CommandDefinition;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandFactoryImpl;
import com.torlelin.image.agent.appium.backend.commands.CommandListener;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import imagestudio.model.AppSettings;
import com.torlelin.utils.scheduling.BackgroundExecutor;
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

public class InitSessionHandler extends JsonwpHandler {

    private static Logger _log = Logger.getLogger(InitSessionHandler.class.getName());

    public InitSessionHandler(Map<String, CommandFactory> sessions, Map<String, String> sessionContexts,
            CommandDefinition command) {
        super(sessions, sessionContexts, command);
    }

    @Override
    public void handle(Request request, Response response) {
        // Called before the method check, so it runs for rejected requests too.
        super.dispatchToRestlet(request, response);

        if (!checkMethod(request, response)) {
            return;
        }

        final String entityAsText = request.getEntityAsText();
        // Null when the body is empty or carries no desiredCapabilities entry.
        Map<String, Object> r = parseCapabilities(entityAsText);
        if (r == null) {
            sendError(null, ErrorCode.SESSION_NOT_CREATED, response, "no desiredCapabilities were sent", null);
            return;
        }
        Integer newCommandTimeoutMillis = toTimeoutMillis(r.get(AppiumCapability.NEW_COMMAND_TIMEOUT_SECONDS.capName));

        DeviceQuery deviceQuery = new DeviceQuery(r);
        String lockSearchString = deviceQuery.getSearchString();

        String sessionId;
        Map<String, Object> lockedDeviceParams = null;
        // A session id supplied in the capabilities is reused and removed from the map, so neither
        // the controller nor the init command sees it. Otherwise a random UUID is used.
        if (r.containsKey("experitestCloudSessionId")) {
            sessionId = (String)r.remove("experitestCloudSessionId");
        } else {
            sessionId = newSessionId();
        }

        // Derived from the session id, this client id is the key used below to reserve and release
        // this controller.
        String clientId = "clientID:jsonwp:version=1.00:" + sessionId;
        ControllerInterface controller = AgentRegistry.getInstance().getController(null, clientId, newCommandTimeoutMillis);
        controller.setAppiumStMode();

        // Read once into a final local, so the lock lambda sees one fixed value.
        final boolean reserved = AgentFlags.preReservedMode;
        _log.debug("Appium request to init session with desiredCapabilities "+entityAsText);
        Callable<Map<String, Object>> lockOp = () -> {
            if (reserved) {
                // The 299000 ms wait, about 299 seconds, stays just under the 300-second limit on
                // lockTask.get below.
                return controller.lockPreReservedDevice(299000);
            } else {
                return controller.lockDevice(lockSearchString);
            }
        };
        Future<Map<String, Object>> lockTask = BackgroundExecutor.getInstance().submit("lock-device", lockOp);
        Map<String, Object> lockedDevice = null;

        // The client is marked reserved only while waiting for the lock, and the finally block
        // clears that mark on every outcome.
        AgentRegistry.getInstance().setReserved(clientId, true);
        try {
            lockedDevice = lockTask.get(300L, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            _log.error("Call to lock device failed with error message "+e.getMessage());
            // Cancelling with interrupt stops the lock attempt, and the controller is released
            // because no session will use it.
            lockTask.cancel(true);
            releaseController(controller, clientId);
            sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, "Call to lock device failed",  e);
            return;
        } finally {
            AgentRegistry.getInstance().setReserved(clientId, false);
        }
        // Capabilities reach the controller only after a device is locked, and without the session
        // id key removed above.
        controller.setCapabilities(r);

        if (lockedDevice != null) {
            lockedDeviceParams = lockedDevice;
            // A result with status false means the lock failed, and its errorMessage and logLine
            // are joined into the error. A null result or a map without a status key counts as
            // success.
            if (lockedDevice.containsKey("status")) {
                Boolean status = (Boolean)lockedDevice.get("status");
                if (!status) {
                    String msg = (String)lockedDevice.get("logLine");
                    String errorMessage = (String)lockedDevice.get("errorMessage");
                    String moreInfo = "";

                    // The waiting hint is added only when other sessions exist; for example, a
                    // 60000 ms timeout shows as 60 [seconds].
                    if (sessions.size() > 0) {
                        moreInfo = ". Device may not be available if previous session did not end properly using the quit command in such case please wait " + TimeUnit.MILLISECONDS.toSeconds(newCommandTimeoutMillis) + " [seconds] before trying to use the device again";
                    }
                    String err = errorMessage + " " + msg + " " + moreInfo;
                    _log.error(err);
                    releaseController(controller, clientId);
                    sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, err, null);
                    return;
                }
            }
        }
        CommandFactory factory = CommandFactoryImpl.create(controller);
        // Registered before the init command runs, and each failure path below removes it again.
        sessions.put(sessionId, factory);

        try {
            // Adds reportUrl to the capability map before that map is sent as desiredCapabilities,
            // so the init command sees the link.
            createTestManager(r, controller);
            createChromeSession(factory, r, lockedDeviceParams, sessionId, request, response);
            CommandResult commandResult = factory.createCommand(command, ImmutableSortedMap.of(
                    "desiredCapabilities", r)).execute();
            if (commandResult.isSuccess()) {
                _log.debug("Successfully created appium factory with sessionId "+sessionId);
                AgentRegistry.getInstance().setReserved(clientId, false);
                sendValue(sessionId, commandResult.value, response);
            } else {
                sessions.remove(sessionId);
                releaseController(controller, clientId);
                sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, commandResult.getMessage(), null);
            }
        } catch (Exception e) {
            String msg = "Failed to create appium factory with sessionId "+sessionId;
            _log.error(msg, e);
            sessions.remove(sessionId);
            releaseController(controller, clientId);
            sendError(sessionId, ErrorCode.SESSION_NOT_CREATED, response, msg, e);
        }
    }

    // Forwards the init-session request to the device's chrome driver when Chrome is requested
    private boolean createChromeSession(CommandFactory factory, Map<String, Object> capabilities,
            Map<String, ?> lockedDeviceParams, String sessionId, Request request, Response response) {
        // The match is case-sensitive, so "chrome" skips forwarding even though CapabilityReader
        // treats it as a Chrome-family name.
        if (capabilities != null && !"Chrome".equals(capabilities.get("browserName"))) {
            return false;
        }

        // Without a locked-device map or its sn entry there is no device to reach, so nothing is
        // forwarded.
        final String sn = lockedDeviceParams == null ? null : (String) lockedDeviceParams.get("sn");
        if (sn == null) {
            return false;
        }

        final Device device = DeviceRegistry.getInstance().getDevice(sn);
        final String serialNumber = device.getDeviceInfo().getSerialNumber();
        // From here on, the factory's client id is the device serial number.
        factory.setClientId(serialNumber);

        final AgentUrlResolver cloudServerUrls = AgentUrlResolver.forDevice(serialNumber);
        final String cloudBaseUrl = cloudServerUrls.getUrl().toString();
        // Any chrome driver session still recorded for this device is closed before a new one is
        // opened.
        cleanupChromeSession(serialNumber, capabilities, cloudBaseUrl);

        
        String initChromeSessionRequestJson =
                new Gson().toJson(buildChromeRequest(serialNumber)).toString();
        String url = cloudBaseUrl + "/session";
        
        HttpResponse httpResponse = null;
        try {
            // The posted body comes from buildChromeRequest, not from the caller's capabilities,
            // and goes to the device's base URL plus "/session".
            httpResponse = sendHttpRequest(url, cloudBaseUrl, initChromeSessionRequestJson, "POST");
        } catch (IOException e) {
            if (httpResponse != null && httpResponse.getStatusLine() != null) {
                response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));    
            } else {
                response.setStatus(Status.SERVER_ERROR_INTERNAL);
            }
            _log.error("Could not forward init-session request to chrome driver", e);
            throw new InternalException(e, "Could not forward init-session request to chrome driver", "OPERATION_FAILURE");
        }

        try {
            String chromeSessionInitResponseJson = IOUtils.toString(
                    httpResponse.getEntity().getContent(), "UTF-8");
            Representation representation = null;
            try {
                // Parsed only to read sessionId; the text sent back to the client is the raw
                // reply.
                Map<String, String> json = new Gson().fromJson(chromeSessionInitResponseJson, Map.class);
                String chromeSessionId = json.get("sessionId");

                factory.setSessionId(chromeSessionId);
                factory.setListener(CommandListener.WEB);
                // Remembers the chrome driver session per device serial, so cleanupChromeSession
                // can close it on the next init.
                sessionContexts.put(serialNumber, chromeSessionId);

                if (chromeSessionId != null) {
                    // Replaces the chrome driver's session id in the reply text with this
                    // handler's session id, so the client sees only one id.
                    chromeSessionInitResponseJson = chromeSessionInitResponseJson.replaceAll(chromeSessionId, sessionId);
                }
                representation = new StringRepresentation(chromeSessionInitResponseJson, MediaType.APPLICATION_JSON);
                representation.setCharacterSet(CharacterSet.UTF_8);
            } finally {
                // Set in finally, so if parsing throws, the response gets a null entity.
                response.setEntity(representation);
            }
        } catch (IOException e) {
            _log.error("Could not read content of forwarded init-session response", e);
            throw new InternalException(e, "Could not read content of forwarded init-session response", "OPERATION_FAILURE");
        }
        
        // The response status copies the chrome driver's HTTP status code.
        response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));        
        
        return true;
    }

    /**
     * Builds desiredCapabilities with browserName "Chrome" and chromeOptions naming the
     * com.android.chrome package and the given device serial.
     */
    private Map<String, Object> buildChromeRequest(String serialNumber) {
        Map<String, Object> chromeOptions = new HashMap<>();
        chromeOptions.put("androidPackage", "com.android.chrome");
        chromeOptions.put("androidDeviceSerial", serialNumber);

        Map<String, Object> capabilities = new HashMap<>();
        capabilities.put("chromeOptions", chromeOptions );
        capabilities.put("browserName", "Chrome");

        Map<String, Object> chromeSessionRequestJson = new HashMap<>();
        chromeSessionRequestJson.put("desiredCapabilities", capabilities);
        return chromeSessionRequestJson;
    }

    private void cleanupChromeSession(String serialNumber, Map<String, Object> capabilities, String url) {
        Device device = DeviceRegistry.getInstance().getDevice(serialNumber);
        if (device != null && device instanceof AndroidDevice) {
            ((AndroidDevice)device).prepareChromeDriver();
        }

        // Removing the stored id clears it for the next init. When none was stored, an
        // oldChromeDriverSessionId capability can name one instead.
        String oldChromeDriverSessionId = sessionContexts.remove(serialNumber);
        if (oldChromeDriverSessionId == null) {
            oldChromeDriverSessionId = (String)capabilities.get("oldChromeDriverSessionId");
        }
        if (oldChromeDriverSessionId != null) {
            closeChromeSession(oldChromeDriverSessionId, url);
        }
    }

    public static String toBaseUrl(String url) {
        if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")){
            return url;
        }
        int i = url.lastIndexOf(':');
        if (i < 0) {
            return "http://" + url;
        }
        if ("443".equals(url.substring(i + 1))) {
            return "https://"+url.substring(0, i);
        } else {
            return  "http://"+url;
        }
    }

    private void createTestManager(Map<String, Object> capabilities, ControllerInterface controller) {
        // Runs on a background thread so the wait can be capped at 20 seconds.
        Future<String> testsPushTask = BackgroundExecutor.getInstance().submit("create-test-manager", () ->
                controller.createNewManagerTest());
        // full url to report
        String reportUrl = null;
        try {
            // A null id, timeout, interruption or failure leaves the capabilities without
            // reportUrl, and the handler carries on either way.
            String testId = testsPushTask.get(20L, TimeUnit.SECONDS);
            if (testId != null) {
                String managerUrl =  AppSettings.getInstance().getString("manager.url");
                reportUrl = toBaseUrl(managerUrl)+"/#/test/"+testId;
                capabilities.put("reportUrl", reportUrl);
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            testsPushTask.cancel(true);
        }
    }

    private String newSessionId() {
        return UUID.randomUUID().toString();
    }
    /**
     * Only the desiredCapabilities entry of the body is used, and other top-level keys are
     * ignored.
     */
    private Map<String, Object> parseCapabilities(String entityAsText) {
        Map<String, Object> topmap =  new Gson().fromJson(entityAsText, Map.class);
        if (topmap == null) {
            return null;
        }
        return (Map<String, Object>) topmap.get("desiredCapabilities");
    }

}
