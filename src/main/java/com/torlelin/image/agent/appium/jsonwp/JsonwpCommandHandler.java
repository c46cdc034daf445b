/*
 * Serves one JSON wire protocol route per instance. It checks the HTTP verb and the session,
 * builds a JsonCommand from the URL placeholders and the JSON body, and runs it through the
 * session's CommandFactory on a background executor, one command at a time per session and with an
 * optional timeout. It writes the result as a {sessionId, status, value} JSON envelope. For web
 * sessions that the driver supports, the raw request is first forwarded to the driver at the
 * session's web URL, and a REPORT command is then run with the forwarded response. All handlers
 * share the sessions map passed in, a static HTTP client and a static timeout.
 */
package com.torlelin.image.agent.appium.jsonwp;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.ControllerManager;
import com.torlelin.image.agent.AgentUrlResolver;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.commands.ContextType;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.utils.scheduling.BackgroundExecutor;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.openqa.selenium.remote.DriverCommand;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

public class JsonwpCommandHandler extends Restlet
{
    private static Logger _log = Logger.getLogger(JsonwpCommandHandler.class.getName());

    /**
     * One client shared by every handler instance for forwarding to the driver; callers must close
     * each response it returns.
     */
    private static final CloseableHttpClient httpClient = HttpClientBuilder.create().build();

    /**
     * Holds the string values of the public constants of Selenium's DriverCommand, except the two
     * screen-orientation commands. isSupportedByDriver treats a command as supported if its name
     * is in this set, even when no matching method is found.
     */
    private static final Set<String> supportedCommands = Arrays.stream(DriverCommand.class.getFields()).map
            (JsonwpCommandHandler::fieldValueAsString).filter(e -> !"setScreenOrientation".equals(e)).filter(e -> !"getScreenOrientation".equals(e)).collect(Collectors.toSet());

    /**
     * Reads a static field's value; on IllegalAccessException it prints the trace and returns an
     * empty string, which then lands in the supported set.
     */
    public static String fieldValueAsString(Field f) {
        try {
            return f.get(null).toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A value of -1 or 0 means runCommand waits for the command without a limit. A non-numeric
     * "commandTimeOut" property makes Integer.valueOf throw while the class is initializing.
     */
    protected static Integer commandTimeoutSeconds = -1;
    static {
        String commandTimeOut = ImageStudioConfiguration.getInstance().getProperty("commandTimeOut");
        if (commandTimeOut != null) {
            commandTimeoutSeconds = Integer.valueOf(commandTimeOut);
        }
    }

    protected CommandName commandInfo;
    /**
     * Maps session id to its CommandFactory. The reference is shared, not copied, so sessions
     * added elsewhere are visible to this handler.
     */
    protected Map<String, CommandFactory> sessions;
    protected Map<String, String> sessionCapabilities;

    public JsonwpCommandHandler(Map<String, CommandFactory> sessions, Map<String, String> sessionCapabilities, CommandName
            commandInfo)
    {
        this.sessions = sessions;
        this.sessionCapabilities = sessionCapabilities;
        this.commandInfo = commandInfo;
    }

    /**
     * Runs in a fixed order: Restlet's base handling, then an unimplemented-command error when no
     * CommandName is bound, then a 405 if the verb does not match, and only then the command
     * itself.
     */
    @Override
    public void handle(Request request, Response response)
    {
        super.handle(request, response);

        if (commandInfo == null) {
            writeError(getSessionId(request), ErrorCode.NOT_IMPLEMENTED, response, "Unimplemented command", null);
            return;
        }

        if (!isMethodAllowed(request, response)) {
            return;
        }

        executeCommand(request, response);
    }

    /**
     * Lets subclasses do only the base Restlet handling and skip the command path in handle.
     */
    protected void processRequest(Request request, Response response){
        super.handle(request, response);
    }

    /**
     * executes commands in command factory
     *
     * @param request  request
     * @param response response
     */
    private void executeCommand(Request request, Response response)
    {
        // The clientId prefix must stay the same as the one SessionListHandler builds, because
        // both look up the controller by it.
        String sessionId = getSessionId(request);
        String clientId = null;
        if (sessionId != null) {
            clientId = "clientID:jsonwp:version=1.00:" + sessionId;
        }

        // A session counts as live only when its id is present, a factory is registered for it and
        // ControllerManager still holds its controller. If any of these is missing, a
        // NO_SUCH_SESSION error is written.
        if (sessionId == null || sessions.get(sessionId) == null || ControllerManager.getInstance().getExistingController(clientId) == null)

        {
            String message = STAppiumException.formatNoSuchSession(Optional.ofNullable(sessionId));
            message += ", A session could be terminated due to the end of timeout specified" + " by newCommandTimeout ";
            message += "https://docs.vendor.example/display/AS/Timeout+Capabilities";
            writeError(sessionId, ErrorCode.NO_SUCH_SESSION, response, message, null);
            return;
        }

        JsonCommand jsonCommand = null;
        try {
            jsonCommand = parseCommand(request);
        } catch (STAppiumException e) {
            _log.error("Request does not contain expected parameters", e);
            CommandResult errResult = CommandResult.fromException(e);
            writeError(sessionId, errResult.err, response, errResult.getMessage(), null);
            return;
        }

        // For a forwarded web command, this swaps in the REPORT command and its wrapped
        // parameters, and the response has already been filled by the forward.
        Pair<JsonCommand, CommandName> commandPair = prepareCommand(request, response, sessionId, jsonCommand);
        jsonCommand = commandPair.getKey();
        CommandName ecmd = commandPair.getValue();

        _log.debug("Appium-SessionId:" + sessionId + ") About to execute " + jsonCommand.toString());
        CommandResult result = runCommand(sessionId, clientId, jsonCommand, ecmd);
        _log.debug("Appium-SessionId:" + sessionId + ") Finished execution of " + jsonCommand.toString() + ". StatusCode=" + result.err.w3cHttpStatus);

        // Returns without writing, so the driver's body and status written by
        // forwardToChromeDriver are not overwritten by the local result.
        if (isWebSession(sessionId) && isSupportedByDriver(commandInfo)) {
            return; // response populated by forwardToChromeDriver
        }

        if (result.isSuccess()) {
            writeValue(sessionId, result.value, response);
        }
        else {
            writeError(sessionId, result.err, response, result.getMessage(), null);
        }
    }

    /**
     * Forwards the command to the chrome driver when the session is a web session that the driver supports,
     * and returns the command to run afterwards.
     */
    private Pair<JsonCommand, CommandName> prepareCommand(Request request, Response response, String sessionId, JsonCommand
            jsonCommand) {
        // The context is updated before the web-session check. A switch into the web context is
        // therefore forwarded in the same request when the driver supports it.
        CommandName ecmd = commandInfo;
        if (isSwitchToContext(commandInfo)) {
            updateContext(sessionId, jsonCommand);
        }
        if (isWebSession(sessionId) && isSupportedByDriver(commandInfo)) {
            forwardToChromeDriver(request, response);

            // A quit is forwarded and then still run as the original command locally; every other
            // forwarded command is replaced by REPORT, which carries the driver's response.
            if (!isQuitCommand(commandInfo)) {
                ecmd = CommandName.REPORT; // using report command to post process the response
                jsonCommand = buildReportCommand(jsonCommand, response);
            }
        }
        return new MutablePair<>(jsonCommand, ecmd);
    }

    /**
     * Determines if the requested method matches the supported method
     */
    protected boolean isMethodAllowed(Request request, Response response) {
        String requestMethodName = request.getMethod().getName();
        if (requestMethodName != null && requestMethodName.equalsIgnoreCase(commandInfo.urlInfo.getHttpMethod())) {
            return true;
        }
        else {
            _log.debug("URL " + request.getHostRef() + " does not support this method " + requestMethodName);
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            return false;
        }
    }

    /**
     * Works like isMethodAllowed but checks against a verb given by the caller, for handlers that
     * have no bound command.
     */
    protected boolean isMethodNamed(Request request, Response response, String httpVerb) {
        String requestMethodName = request.getMethod().getName();
        if (requestMethodName != null && requestMethodName.equalsIgnoreCase(httpVerb)) {
            return true;
        }
        else {
            _log.debug("URL " + request.getHostRef() + " does not support this method " + requestMethodName);
            response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
            return false;
        }
    }

    /**
     * Get URL parameter names
     * @param commandName command name
     * @return names of the {placeholders} in the command's url
     */
    protected Set<String> getUrlParameterNames(CommandName commandName)
    {
        Set<String> paramNames = new HashSet<>();
        if (commandName.urlInfo != null && commandName.urlInfo.getUrl() != null) {
            // The non-greedy match takes each {...} separately. For example,
            // "/session/{sessionId}/element/{id}" yields sessionId and id.
            Pattern urlPattern = Pattern.compile("\\{.*?\\}");
            Matcher m = urlPattern.matcher(commandName.urlInfo.getUrl());
            while (m.find()) {
                String paramName = m.group(0);
                paramNames.add(paramName.substring(1, paramName.length() - 1));
            }
        }
        return paramNames;
    }

    @SuppressWarnings("unchecked")
    protected JsonCommand parseCommand(Request request)
    {
        // The result starts with the command's driver name and an empty parameter map; URL values
        // go in first, then body values.
        JsonCommand jsonCommand = new JsonCommand();
        jsonCommand.methodName = commandInfo.driverCommandName;
        jsonCommand.parameters = new HashMap<>();

        // Process URL parameters
        Map<String, Object> attributes = request.getAttributes();
        for (String paramName : getUrlParameterNames(commandInfo)) {
            Object paramVal = attributes.get(paramName);

            // fall back to the lower-case parameter name
            if (paramVal == null) {
                paramVal = attributes.get(paramName.toLowerCase());
            }

            if (paramVal == null) {
                throw STAppiumException.newBadParametersException(commandInfo, paramName);
            }
            else {
                jsonCommand.parameters.put(paramName, paramVal);
            }
        }

        // Process JSON body parameters, if present
        String bodyStr = request.getEntityAsText();
        Map<String, Object> paramsMap = null;
        try {
            // Gson turns JSON numbers into Double, which is why timeout and status values are
            // later checked as Double. An empty or missing body parses to null, so the lookup
            // below throws and the generic catch only logs it, and the command goes on with the
            // URL parameters alone.
            paramsMap = new Gson().fromJson(bodyStr, Map.class);
            for (String paramName : commandInfo.params.keySet()) {
                // A URL value wins over a body value of the same name.
                if (jsonCommand.parameters.containsKey(paramName)) {
                    continue; // Already have this key from URL parameters
                }

                Object val = paramsMap.get(paramName);
                if (val == null) {
                    val = paramsMap.get(paramName.toLowerCase());
                }

                // A required parameter missing from the body throws a bad-parameters error; a
                // missing optional one is left out of the map, not stored as null.
                if (val == null && !commandInfo.isParamOptional(paramName)) {
                    throw STAppiumException.newBadParametersException(commandInfo, paramName);
                }
                else if (val != null) {
                    jsonCommand.parameters.put(paramName, val);
                }
            }
        }
        catch (STAppiumException e) {
            // Rethrown so the bad-parameters error reaches executeCommand and is not swallowed by
            // the generic catch below.
            throw e;
        }
        catch (Exception e) {
            _log.debug("Error parsing parameters in request body", e);
        }

        return jsonCommand;
    }

    protected String getSessionId(Request request)
    {
        // The id comes from the "sessionId" route attribute, which Restlet fills from the URL
        // template.
        Object value = request.getAttributes().get("sessionId");
        return (value == null) ? null : value.toString();
    }

    // Runs the command through the session's command factory
    private CommandResult runCommand(String sessionId, String clientId, JsonCommand jsonCommand, CommandName ecmd)
    {
        CommandResult result = null;

        final CommandFactory factory = sessions.get(sessionId);
        if (factory != null) {
            // Gives the worker task a snapshot of the parameters; only non-null values were
            // stored, which Guava's ImmutableMap requires.
            final ImmutableMap<String, Object> parameters = ImmutableMap.<String, Object>builder().putAll(jsonCommand.parameters).build();

            String threadName = Thread.currentThread().getName();
            String taskName = threadName + "-" + jsonCommand.methodName + "-sid:" + sessionId;

            // Ensure that only one command at a time is sent for the session
            synchronized (factory) {
                try {
                    Future<CommandResult> f = BackgroundExecutor.getInstance().submitNamedCallable(taskName, () -> {
                        try {
                            return factory.createCommand(ecmd, parameters).execute();
                        }
                        catch (STAppiumException e) {
                            return CommandResult.fromException(e);
                        }
                        catch (Exception ex) {
                            return CommandResult.ofMessage(ErrorCode.UNHANDLED_ERROR, ex.getMessage());
                        }
                    });

                    try {
                        // apply the configured command timeout in seconds (min 5 mins)
                        if (JsonwpCommandHandler.commandTimeoutSeconds > 0) {
                            // The configured value is raised to at least 300 seconds. For example,
                            // 120 gives 300 and 600 stays 600.
                            result = f.get(
                                    Math.max(JsonwpCommandHandler.commandTimeoutSeconds, 5 * 60),
                                    TimeUnit.SECONDS);
                        }
                        else {
                            result = f.get();
                        }
                    }
                    catch (InterruptedException | ExecutionException e) {
                        // The task is cancelled so that its worker thread is interrupted before
                        // the error is returned.
                        f.cancel(true);
                        Throwable cause = (e.getCause() == null) ? e : e.getCause();
                        return CommandResult.ofMessage(ErrorCode.UNHANDLED_ERROR, cause.getMessage());
                    }
                    catch (TimeoutException e) {
                        f.cancel(true);
                        return CommandResult.ofMessage(ErrorCode.TIMEOUT, "command timeout error");
                    }

                }
                catch (Throwable t) {
                    _log.error("JSONWP Agent worker exception", t);

                    String errorMsg = "Unexpected exception while trying to process jsonwp request:" + t.getMessage();
                    ControllerManager.getInstance().logMessage(clientId);

                    ControllerManager.getInstance().setSessionFlag(clientId, false);

                    String message = (t.getMessage() == null) ? t.toString() : t.getMessage();
                    return CommandResult.ofMessage(ErrorCode.UNHANDLED_ERROR, message);
                }
                finally {
                    ControllerManager.getInstance().setSessionFlag(clientId, false);
                    ControllerInterface controller = ControllerManager.getInstance().getExistingController(clientId);
                    if (controller != null) {
                        controller.postExecution(jsonCommand.methodName);
                    }
                    ControllerManager.getInstance().setTime(clientId);

                    Thread.currentThread().setName(threadName); // restore thread name
                }
            }
        }

        return result;
    }

    protected String toJsonResponse(String sessionId, Object value, int status)
    {
        Map<String, Object> res = new HashMap<String, Object>();
        // Uses a placeholder when there is no session id, so the envelope always has the key. A
        // status of 0 marks success.
        res.put("sessionId", ((sessionId == null) ? "session-id-not-given" : sessionId));
        res.put("status", status);
        res.put("value", value);
        return new Gson().toJson(res);
    }

    protected void writeJson(String json, Response response)
    {
        Representation entity = new StringRepresentation(json, MediaType.APPLICATION_JSON);
        entity.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(entity);
        response.setStatus(Status.SUCCESS_OK);
    }

    protected void writeValue(String sessionId, Object value, Response response)
    {
        // A null value becomes an empty string, so the "value" key always appears in the JSON.
        String json = toJsonResponse(sessionId, value != null ? value : "", 0);
        Representation entity = new StringRepresentation(json, MediaType.APPLICATION_JSON);
        entity.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(entity);
        response.setStatus(Status.SUCCESS_OK);
    }

    protected void writeError(String sessionId, ErrorCode err, Response response, String message,
                              Exception e)
    {
        // The text is the error's w3cCode, followed by the message in parentheses when one is
        // given. The envelope status is the error's jsonCode, while the HTTP status comes from
        // w3cHttpStatus.
        String msg = err.w3cCode + ((message == null) ? "" : " (" + message + ") ");
        Map<String, Object> value = new HashMap<>();
        value.put("message", msg);
        addStackTrace(value, e);

        String json = toJsonResponse(sessionId, value, err.jsonCode);
        Representation entity = new StringRepresentation(json, MediaType.APPLICATION_JSON);
        entity.setCharacterSet(CharacterSet.UTF_8);
        response.setEntity(entity);
        response.setStatus(Status.valueOf(err.w3cHttpStatus));
    }

    protected void addStackTrace(Map<String, Object> value, Exception e)
    {
        // Adds a "stackTrace" array only when an exception with at least one frame is given; each
        // element holds the file, class, method and line of one frame.
        if (e != null) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            if (stackTraceElements.length > 0) {
                Map<String, Object>[] stackElements = new Map[stackTraceElements.length];
                for (int i = 0; i < stackTraceElements.length; i++) {
                    stackElements[i] = new HashMap<String, Object>();
                    stackElements[i].put("fileName", stackTraceElements[i].getFileName());
                    stackElements[i].put("className", stackTraceElements[i].getClassName());
                    stackElements[i].put("methodName", stackTraceElements[i].getMethodName());
                    stackElements[i].put("lineNumber", stackTraceElements[i].getLineNumber());
                }
                value.put("stackTrace", stackElements);
            }
        }
    }

    /**
     * Turns a timeout in seconds into milliseconds. A null input gives 60000, 2.5 (a Gson Double)
     * gives 2000, and a negative value gives 60000. A type other than Double or Integer returns
     * null. Values above 2,147,483 seconds overflow int when multiplied.
     */
    protected static Integer toTimeoutMillis(Object timeout)
    {
        Integer timeoutSec = null;
        if (timeout != null) {
            if (timeout instanceof Double) {
                timeoutSec = (int) ((double) ((Double) timeout));
            }
            else if (timeout instanceof Integer) {
                timeoutSec = (Integer) timeout;
            }
        }
        else {
            timeoutSec = 60;
        }

        if (timeoutSec != null) {
            if (timeoutSec < 0) {
                timeoutSec = 60;
            }
            timeoutSec *= 1000;
        }
        return timeoutSec;
    }

    public CommandName getCommandInfo()
    {
        return this.commandInfo;
    }

    /**
     * Removes the controller from ControllerManager and releases the client in the license
     * manager.
     */
    protected static void bindController(ControllerInterface controller, String clientID)
    {
        ControllerManager.getInstance().removeController(controller);
        LicenseManager3.getInstance().releaseClient(clientID);
    }

    /**
     * A session is a Web session when it has a report title and its context type is web
     */
    protected boolean isWebSession(String AppiumSessionId) {
        // A session is web only when its factory exists, it has a report title and its context
        // type is WEB. The report title also serves as the driver-side session id in forwarded
        // URLs.
        CommandFactory factory = sessions.get(AppiumSessionId);

        return ((factory != null)
                && (factory.getReportTitle() != null)
                && factory.getContextType() == ContextType.WEB)
                ;
    }

    /** Checks whether the command is a context switch */
    private boolean isSwitchToContext(CommandName ecmd) {
        return "switchToContext".equals(ecmd.driverCommandName);
    }

    /** Sync the session factory context-type with the user specifed context in the JsonCommand */
    private void updateContext(String AppiumSessionId, JsonCommand jsonCommand) {
        // The context name is matched against the aliases of the backend context enum and mapped
        // to the command ContextType. A name that matches no alias leaves the factory's context
        // unchanged.
        CommandFactory factory = sessions.get(AppiumSessionId);
        String contextName = (String) jsonCommand.parameters.get("name");
        if (contextName != null) {
            if (com.torlelin.image.agent.appium.backend.context.ContextType.WEB.hasAlias(contextName))
            {
                factory.setContextType(ContextType.WEB);
            } else if (com.torlelin.image.agent.appium.backend.context.ContextType.NATIVE_NON_INSTRUMENTED.hasAlias(contextName))
            {
                factory.setContextType(ContextType.NATIVE_NON_INSTRUMENTED);
            } else if (com.torlelin.image.agent.appium.backend.context.ContextType.NATIVE_INSTRUMENTED.hasAlias(contextName))
            {
                factory.setContextType(ContextType.NATIVE_INSTRUMENTED);
            }
        }
    }

    /** Check if the driver supports the given command */
    @SuppressWarnings("unchecked")
    protected boolean isSupportedByDriver(CommandName ecmd) {
        // Builds the parameter types from the command's params map, skipping "id", in the map's
        // iteration order, so that order must match the driver method's signature. For example,
        // {id: String, text: String} gives [String]. With no other params the array stays null,
        // which getDeclaredMethod treats as no parameters.
        String driverKeyword = ecmd.driverCommandName;
        Method method = null;
        boolean excludeId = ecmd.params.containsKey("id");
        int paramCount = ecmd.params.size();
        if (excludeId) {
            paramCount--;
        }

        Class<?>[] params = null;
        if (paramCount > 0) {
            params = new Class[paramCount];
        }

        int i = 0;
        for (String paramName : ecmd.params.keySet()) {
            if ("id".equals(paramName)) {
                continue;
            }
            params[i++] = ecmd.params.get(paramName);
        }
        Class<?> clazz = ecmd.chromeDriverClass;
        // Walks from the driver class up through its superclasses until one declares the method; a
        // null driver class skips the search.
        while (clazz != null) {
            try {
                method = clazz.getDeclaredMethod(driverKeyword, params);
                break;
            }
            catch (NoSuchMethodException | SecurityException e) {
                // not declared here; look further up the inheritance hierarchy
            }
            clazz = clazz.getSuperclass();
        }

        return ((method != null) || supportedCommands.contains(driverKeyword));
    }

    private boolean isQuitCommand(CommandName ecmd) {
        return "quit".equals(ecmd.driverCommandName);
    }

    private JsonCommand buildReportCommand(JsonCommand jsonCommand, Response response) {
        // The REPORT command carries the driver's response, the original CommandName and the
        // original parameters, so the factory can post-process what the driver returned.
        JsonCommand jsc = new JsonCommand();
        jsc.methodName = "report";
        jsc.parameters = new HashMap<>();
        jsc.parameters.put("response", CommandResult.fromResponse(response));
        jsc.parameters.put("ecmd", this.commandInfo);
        jsc.parameters.put("parameters", jsonCommand.parameters);
        return jsc;
    }

    /**
     * pass the request to the chrome driver
     * @return is success
     */
    private boolean forwardToChromeDriver(Request request, Response response) {
        final String AppiumSessionId = getSessionId(request);
        final CommandFactory factory = sessions.get(AppiumSessionId);
        final String reportTitle = factory.getReportTitle();
        boolean success = true;
        CloseableHttpResponse chromeResponse = null;
        try {
            String resourceURL = request.getResourceRef().toString();
            String hostURL = request.getHostRef().toString();

            AgentUrlResolver cdriverUrl = AgentUrlResolver.resolve(factory.getWebUrl());
            String chromeDriverUrl = cdriverUrl.getUrl().toString();

            String updatedResourceUrl = resourceURL.replace(hostURL, chromeDriverUrl).replace(AppiumSessionId, reportTitle).replace("/wd/hub", "");
            chromeResponse = sendHttpRequest(updatedResourceUrl, chromeDriverUrl, request.getEntityAsText(), request.getMethod().getName());
        }
        catch (IOException e) {
            if (chromeResponse != null) {
                response.setStatus(Status.valueOf(chromeResponse.getStatusLine().getStatusCode()));
            }
            _log.error("Could not forward request to chrome driver", e);
            writeError(AppiumSessionId, ErrorCode.UNHANDLED_ERROR, response, "Could not forward request to chrome driver", null);
            return false;
        }

        try {
            // The driver's body is passed on unchanged as a UTF-8 JSON entity.
            String chromeResponseString = IOUtils.toString(chromeResponse.getEntity().getContent(), "UTF-8");
            Representation entity = new StringRepresentation(chromeResponseString, MediaType.APPLICATION_JSON);
            entity.setCharacterSet(CharacterSet.UTF_8);
            response.setEntity(entity);
            //Check response success. Chrome driver's success criteria is a http status of 200, and 'status':0.
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> responseMap = new Gson().fromJson(chromeResponseString, Map.class);
                Object chromeResponseStatus = responseMap.get("status");

                Integer successStatus = null;
                if (chromeResponseStatus != null) {
                    // Gson gives the numeric status as a Double, so 0.0 becomes 0. A missing or
                    // non-numeric status leaves success decided by the HTTP code alone.
                    if (chromeResponseStatus instanceof Double) {
                        successStatus = (int) ((double) ((Double) chromeResponseStatus));
                    }
                    else if (chromeResponseStatus instanceof Integer) {
                        successStatus = (Integer) chromeResponseStatus;
                    }
                }

                if (successStatus != null) {
                    success = successStatus == 0;
                }
            }
            catch (Exception e) {
                _log.debug("Could not parse chrome driver JSON response");
            }
        } catch (IOException e) {
            _log.error("Could not read content of forwarded response", e);
        } finally {
            // The response is closed here; its status line is still read below.
            IOUtils.closeQuietly(chromeResponse);
        }

        response.setStatus(Status.valueOf(chromeResponse.getStatusLine().getStatusCode()));
        // Success needs both HTTP 200 and, when present, a JSON status of 0.
        return success && (chromeResponse.getStatusLine().getStatusCode() == 200);
    }

    /** Sends the request to the given host and returns its response */
    protected CloseableHttpResponse sendHttpRequest(String resourceUrl, String hostURL, String json, String method) throws IOException {
        HttpRequestBase req = null;
        CloseableHttpResponse response = null;
        // The verb must be upper case. Only POST carries a body, sent as UTF-8 JSON; any verb
        // other than the four listed throws a RuntimeException.
        switch(method) {
            case "GET":
                req = new HttpGet(resourceUrl);

                break;
            case "POST":
                req = new HttpPost(resourceUrl);
                if (json != null) {
                    StringEntity stringEntity = new StringEntity(json, "UTF-8");
                    req.addHeader("content-type", "application/json");
                    ((HttpPost)req).setEntity(stringEntity);
                }
                break;
            case "DELETE":
                req = new HttpDelete(resourceUrl);
                break;
            case "PUT":
                req = new HttpPut(resourceUrl);
                break;
            default:
                throw new RuntimeException("unknown request type: " + method);
        }
        // The request URL is sent to the host given as hostURL through the shared client, and the
        // caller owns the returned response.
        response = httpClient.execute(HttpHost.create(hostURL), req);
        return response;
    }

    protected void closeChromeSession(String AppiumSessionId, String hostUrl) {
        // Send a quit message to the chrome driver
        try {
            // Sends DELETE /session/<id> and closes the response at once; an I/O failure is only
            // logged.
            sendHttpRequest("/session/" + AppiumSessionId, hostUrl, null, "DELETE").close();
        }
        catch(IOException ex) {
            _log.error("Could not send close session message to chrome driver", ex);
        }
    }
}
