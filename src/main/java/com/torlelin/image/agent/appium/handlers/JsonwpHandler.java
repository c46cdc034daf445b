/*
 * Serves one JSON Wire Protocol command per instance over Restlet. handle checks that a command is
 * bound and that the HTTP method matches, then executeCommand finds the session, parses URL and
 * body parameters against the command definition, and runs the command on the session's
 * CommandFactory in a background task with an optional timeout. For sessions whose listener is
 * WEB, commands the chrome driver knows are forwarded over HTTP to it, its reply becomes the
 * response, and the local command is swapped for a report of that call. The sessions and
 * sessionContexts maps are supplied by the caller and shared with subclasses. Replies are JSON
 * objects with sessionId, status and value.
 */
package com.torlelin.image.agent.appium.handlers;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.AgentRegistry;
import com.torlelin.image.agent.AgentUrlResolver;
import com.torlelin.image.agent.appium.backend.commands.CommandDefinition;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandListener;
import com.torlelin.image.agent.appium.backend.commands.CommandResult;
import com.torlelin.image.agent.appium.backend.errors.ErrorCode;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;
import com.torlelin.image.agent.appium.backend.context.ContextAlias;
import imagestudio.model.AppSettings;
import com.torlelin.licenseutil.LicenseService;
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
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.apache.commons.io.IOUtils;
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

public class JsonwpHandler extends Restlet {

	/**
	 * Holds the string values of every public field of Selenium's DriverCommand, minus the two
	 * screen-orientation commands; hasDriverMethod falls back to this set when no matching method
	 * is found on the chrome driver class.
	 */
	private static final Set<String> commandNames = Arrays.stream(DriverCommand.class.getFields())
			.map(JsonwpHandler::fieldValue)
			.filter(s -> !"setScreenOrientation".equals(s))
			.filter(s -> !"getScreenOrientation".equals(s))
			.collect(Collectors.toSet());

	/**
	 * The field is static, hence the null receiver; an access failure is printed and yields an
	 * empty string.
	 */
	private static String fieldValue(Field field) {
		try {
			return field.get(null).toString();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			return "";
		}
	}
	private static Logger _log = Logger.getLogger(JsonwpHandler.class.getName());

	/**
	 * One client, shared by all instances, sends every forwarded request.
	 */
	private static final CloseableHttpClient httpclient = HttpClientBuilder.create().build();

	/**
	 * Seconds to wait for a command result; zero or less, including the default -1 when the
	 * commandTimeOut setting is absent, means waiting without limit.
	 */
	protected static Integer commandTimeout = -1;
	static {
		String appSetting = AppSettings.getInstance().getProperty("commandTimeOut");
		if (appSetting != null) {
			commandTimeout = Integer.valueOf(appSetting);
		}
	}

	/**
	 * A null command marks an unimplemented endpoint, which handle answers with NOT_IMPLEMENTED.
	 */
	protected CommandDefinition command;
	protected Map<String, CommandFactory> sessions;
	/**
	 * Maps a context key to the session id that owns it; removeContextFor searches it by value.
	 */
	protected Map<String, String> sessionContexts;

	public JsonwpHandler(final Map<String, CommandFactory> sessions, final Map<String, String> sessionContexts,
			final CommandDefinition command) {
		this.sessions = sessions;
		this.sessionContexts = sessionContexts;
		this.command = command;
	}

	/**
	 * Order matters: a null command is rejected before checkMethod, which reads the command's URL
	 * info, and a method mismatch ends with a 405 status and no JSON body.
	 */
	@Override
	public void handle(Request request, Response response) {
		super.handle(request, response);

		if (command == null) {

			sendError(getSessionId(request), ErrorCode.NOT_IMPLEMENTED, response, "Unimplemented command", null);
			return;
		}

		if (!checkMethod(request, response)) {
			return;
		}

		executeCommand(request, response);

	}

	/**
	 * Lets subclasses run only the base Restlet handling while replacing this class's command
	 * flow.
	 */
	protected void dispatchToRestlet(Request request, Response response) {
		super.handle(request, response);
	}

	/**
	 * Both the session map entry and the registry controller must exist for the command to run;
	 * every path writes either the command's value, an error, or leaves a forwarded chrome driver
	 * reply in place.
	 */
	@SuppressWarnings("unchecked")
	private void executeCommand(Request request, Response response) {
		CommandResult result;
		String sessionId = getSessionId(request);
		String clientId = null;
		if(sessionId != null){
			// The registry key is derived from the session id, e.g. session abc gives
			// "clientID:jsonwp:version=1.00:abc".
			clientId = "clientID:"+"jsonwp:version=1.00:"+sessionId;
		}

		if (sessionId != null && sessions.get(sessionId) != null && AgentRegistry.getInstance().getController(clientId) != null) {

			CommandRequest jsonwpRequest;
			CommandRequest commandRequest = null;
			CommandDefinition commandDefinition = null;


			try{
				// Missing parameters are reported with the exception's error code before anything
				// runs.
				jsonwpRequest = parseParameters(request);
			}catch (STAppiumException ex) {
				_log.error("Request does not contain expected parameters", ex);
				CommandResult error = CommandResult.fromException(ex);
				sendError(sessionId, error.err, response, error.getMessage(), null);
				return;
			}


			// May forward the request to the chrome driver and write its reply into the response
			// as a side effect.
			Pair<CommandRequest, CommandDefinition> pair = resolveCommand(request, response, sessionId, jsonwpRequest);

			commandRequest = pair.getKey();
			commandDefinition = pair.getValue();

			_log.debug("Appium-SessionId:"+sessionId + ") About to execute " + commandRequest.toString());

			result = runCommand(sessionId, clientId, commandRequest, commandDefinition);

			_log.debug("Appium-SessionId:"+sessionId + ") Finished execution of " + commandRequest.toString() + ". " + "StatusCode=" + result.err.w3cHttpStatus);

			// The same web and driver-method test as in resolveCommand decides whether the local
			// result is written.
			if (isWebSession(sessionId)) {
				if (hasDriverMethod(command)) { // the chrome driver's reply is already in the response
					return;
				}
			}

			if (result.isSuccess()) {
				sendValue(sessionId, result.value, response);
			} else {
				sendError(sessionId, result.err, response, result.getMessage(), null);
			}
		} else {
			String message = String.format("A session is either terminated or not started (%s)", sessionId);
			sendError(sessionId, ErrorCode.NO_SUCH_SESSION, response, message, null);
		}
	}

	private Pair<CommandRequest, CommandDefinition> resolveCommand(Request request, Response response, String sessionId, CommandRequest jsonwpRequest) {
		CommandDefinition commandDefinition = command;
		CommandRequest commandRequest = jsonwpRequest;

		// Applying the context first means a switch into a web context already counts as a web
		// session in the check below.
		if (isSwitchContext(command)) {
			applyContext(sessionId, commandRequest);
		}

		if (isWebSession(sessionId)) {
			if (hasDriverMethod(command)) {
				boolean status = forwardToChromeDriver(request, response);

				// After forwarding, a quit still reaches the factory as the parsed quit command;
				// every other forwarded command is replaced by a REPORT whose status is the
				// forwarding outcome.
				if (!isQuitCommand(command)) {
					commandDefinition = CommandDefinition.REPORT;

					commandRequest = buildReportCommand(commandRequest, status);
				}
			}
		}
		return new Pair<>(commandRequest, commandDefinition);
	}

	/**
	 * Compares case-insensitively against the HTTP method in the command's URL info; a mismatch
	 * sets 405 and logs at debug.
	 */
	protected boolean checkMethod(Request request, Response response) {
		String method = request.getMethod().getName();
		if (method != null && method.equalsIgnoreCase(command.urlInfo.getHttpMethod())) {
			return true;
		} else {
			_log.debug("URL " + request.getHostRef() + " does not support this method " + method);
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return false;
		}
	}

	/**
	 * Same check as checkMethod, against an explicit method name instead of the command's own.
	 */
	protected boolean checkMethodName(Request request, Response response, String methodName) {
		String method = request.getMethod().getName();
		if (method != null && method.equalsIgnoreCase(methodName)) {
			return true;
		} else {
			_log.debug("URL " + request.getHostRef() + " does not support this method " + method);
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return false;
		}
	}

	/**
	 * Collects placeholder names from the command URL without their braces, e.g.
	 * "/session/{sessionId}/element/{id}" yields sessionId and id; the non-greedy pattern keeps
	 * adjacent placeholders apart. No URL info gives an empty set.
	 */
	protected Set<String> urlParamNames(CommandDefinition command) {
		Set<String> params = new HashSet<>();

		if (command.urlInfo == null || command.urlInfo.getUrl() == null) {
			return params;
		}

		String url = command.urlInfo.getUrl();

		Pattern pattern = Pattern.compile("\\{.*?\\}");
		Matcher matcher = pattern.matcher(url);
		while (matcher.find()) {
			String param = matcher.group(0);
			params.add(param.substring(1, param.length() - 1));
		}

		return params;
	}

	/**
	 * Works in two passes: URL placeholders first, each of which must be present, then the
	 * command's declared params from the JSON body. Names already filled from the URL are skipped,
	 * so path values win. Each lookup tries the exact name and then its lower-case form.
	 */
	protected CommandRequest parseParameters(Request request) {
		CommandRequest commandRequest = new CommandRequest();
		commandRequest.methodName = command.driverCommandName;
		commandRequest.parameters = new HashMap<String, Object>();

		Map<String, Object> attribs = request.getAttributes();
		for (String param : urlParamNames(command)) {
			Object val = attribs.get(param);
			if(val == null) {
				val = attribs.get(param.toLowerCase());
			}
			if (val == null) {
				throw STAppiumException.newBadParametersException(command, param);
			}
			commandRequest.parameters.put(param, val);
		}

		String body = request.getEntityAsText();
		try {
			Gson gson = new Gson();
			Map<String, Object> parameters = (Map<String, Object>) gson.fromJson(body, Map.class);
			// Only declared params are copied, so extra body keys are ignored, and a missing
			// optional param is left out of the map.
			for (String param : command.params.keySet()) {
				if (commandRequest.parameters.containsKey(param)) {
					continue;
				}

				Object val = parameters.get(param);
				if (val == null){
					val = parameters.get(param.toLowerCase());
				}

				if (val == null && !command.isParamOptional(param)) {
					throw STAppiumException.newBadParametersException(command, param);
				}
				if(val != null) {
					commandRequest.parameters.put(param, val);
				}
			}
		} catch (STAppiumException e) {
			// Missing-parameter errors go on to executeCommand.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as an empty or non-object body, is only logged at debug,
			// leaving the parameters collected so far.
			_log.debug("Error parsing parameters in request body", e);
		}

		return commandRequest;
	}

	protected String getSessionId(Request request) {
		Object val = request.getAttributes().get("sessionId");
		return val == null ? null : val.toString();
	}

	/**
	 * Returns null when the session has no factory. Otherwise it always returns a result, because
	 * failures become CommandResult values instead of being thrown.
	 */
	private CommandResult runCommand(final String sessionId, final String clientId, final CommandRequest jsonwpRequest,
			final CommandDefinition commandDefinition) {
		CommandResult result = null;

		CommandFactory commandFactory = this.sessions.get(sessionId);
		if (commandFactory != null) {
			// Guava's immutable copy fixes the parameter set handed to the background task.
			ImmutableMap<String, Object> parameters = ImmutableMap.<String,Object>builder().putAll(jsonwpRequest.parameters).build();
			String origThreadName = Thread.currentThread().getName();
			String threadName = origThreadName + "-" + jsonwpRequest.methodName + "-sid:"+ sessionId;

			try {
				// The task turns its own exceptions into failure results, so future.get normally
				// fails only on interruption or timeout.
				Future<CommandResult> future =BackgroundExecutor.getInstance().submit((threadName),()-> {
					try {
						return commandFactory.createCommand(commandDefinition, parameters).execute();
					} catch (STAppiumException e) {
						return CommandResult.fromException(e);
					} catch (Exception e) {
						return CommandResult.failure(ErrorCode.UNHANDLED_ERROR,e.getMessage());
					}

				});

				try {
					// The configured timeout has a floor of 300 seconds: a setting of 60 waits
					// 300, a setting of 600 waits 600.
					if (commandTimeout > 0) {
						result = future.get(Math.max(commandTimeout, 300), TimeUnit.SECONDS);
					} else {
						result = future.get();
					}

				} catch (InterruptedException | ExecutionException e) {
					// Cancelling with interrupt stops a still-running command before the failure
					// result is built.
					future.cancel(true);


					// An ExecutionException wraps the task's failure, so the cause's message is
					// preferred when there is one.
					String cause = e.getCause() == null ? e.getMessage() : (e.getCause().getMessage());
					result = CommandResult.failure(ErrorCode.UNHANDLED_ERROR,cause);

				} catch (TimeoutException e) {
					future.cancel(true);
					result = CommandResult.failure(ErrorCode.TIMEOUT,"command timeout error");
				}
			} catch (Throwable t) {
				// Anything escaping submit or the waits marks the client as failed in the
				// registry.
				_log.error("JSONWP Agent worker exception", t);
				String msg = "Unexpected exception while trying to process jsonwp request:" + t.getMessage();
				AgentRegistry.getInstance().handleClientFailure(clientId);
				AgentRegistry.getInstance().setClientBusy(clientId, false);
				String errMsg = t.getMessage() == null ?  t.toString() : t.getMessage();
				result = CommandResult.failure(ErrorCode.UNHANDLED_ERROR, errMsg);
			}
			finally {
				// Runs on every path: the client is marked idle, the controller's post-execution
				// check gets the command name, the registry time is updated and the thread name
				// restored.
				AgentRegistry.getInstance().setClientBusy(clientId, false);
				ControllerInterface controller  = AgentRegistry.getInstance().getController(clientId);
				if (controller != null) {
					controller.postExecutionChecking(jsonwpRequest.methodName);
				}
				AgentRegistry.getInstance().setTime(clientId);
				Thread.currentThread().setName(origThreadName);
			}
		}

		return result;
	}

	/**
	 * A null session id is replaced by a fixed placeholder so the field is always present; status
	 * 0 means success.
	 */
	protected String buildJsonBody(String sessionId, Object value, int errorCode) {
		Map<String, Object> json = new HashMap<String, Object>();

		json.put("sessionId", sessionId == null ? "session-id-not-given" : sessionId);
		json.put("status", errorCode);
		json.put("value", value);

		Gson gson = new Gson();
		return gson.toJson(json);
	}

	/**
	 * Writes already-serialized JSON as UTF-8 with HTTP 200.
	 */
	protected void sendJson(String json, Response response) {
		Representation entity = new StringRepresentation(json, MediaType.APPLICATION_JSON);
		entity.setCharacterSet(CharacterSet.UTF_8);
		response.setEntity(entity);
		response.setStatus(Status.SUCCESS_OK);
	}

	/**
	 * A null value is sent as an empty string, with status 0 and HTTP 200.
	 */
	protected void sendValue(String sessionId, Object value, Response response) {
		if(value==null){
			value = "";
		}

		String content = buildJsonBody(sessionId, value, 0);
		Representation entity = new StringRepresentation(content, MediaType.APPLICATION_JSON);
		entity.setCharacterSet(CharacterSet.UTF_8);
		response.setEntity(entity);
		response.setStatus(Status.SUCCESS_OK);
	}

	/**
	 * The message is the error's W3C code followed by the detail in parentheses, e.g. code C with
	 * message m gives "C (m) ". The JSON status uses jsonCode and the HTTP status comes from
	 * w3cHttpStatus.
	 */
	protected void sendError(String sessionId, ErrorCode errorCode, Response response, String message,
			Exception e) {
		String errorMessage = errorCode.w3cCode;
		message = (message == null ? "" : " (" + message + ") ");
		errorMessage += message;

		Map<String, Object> value = new HashMap<String, Object>();
		value.put("message",  errorMessage);
		addStackTrace(value, e);

		String json = buildJsonBody(sessionId, value, errorCode.jsonCode);

		Representation entity = new StringRepresentation(json, MediaType.APPLICATION_JSON);
		entity.setCharacterSet(CharacterSet.UTF_8);
		response.setEntity(entity);
		response.setStatus(Status.valueOf(errorCode.w3cHttpStatus));
	}

	/**
	 * Adds a stackTrace array of per-frame maps only for a non-null exception with at least one
	 * frame.
	 */
	protected void addStackTrace(Map<String, Object> json, Exception e) {
		if (e != null) {
			StackTraceElement[] stackTrace = e.getStackTrace();
			if (stackTrace.length > 0) {
				Map<String, Object>[] elements = new Map[stackTrace.length];
				for (int i = 0; i < stackTrace.length; i++) {
					elements[i] = new HashMap<String, Object>();
					elements[i].put("fileName", stackTrace[i].getFileName());
					elements[i].put("className", stackTrace[i].getClassName());
					elements[i].put("methodName", stackTrace[i].getMethodName());
					elements[i].put("lineNumber", stackTrace[i].getLineNumber());
				}
				json.put("stackTrace", elements);
			}
		}
	}

	/**
	 * Converts seconds to milliseconds: null becomes the 60-second default (60000), a Double such
	 * as 2.7 truncates to 2000, a negative number falls back to 60000, and any other type returns
	 * null.
	 */
	protected static Integer toTimeoutMillis(Object value) {
		Integer timeout = null;

		if (value != null) {
			if (value instanceof Double) {
				timeout = ((Double) value).intValue();
			} else if (value instanceof Integer) {
				timeout = (Integer) value;
			}
		} else {
			timeout = 60;
		}

		if (timeout != null) {
			if (timeout < 0) {
				timeout = 60;
			}
			timeout = timeout * 1000;
		}
		return timeout;
	}

	public CommandDefinition getCommand() {
		return command;
	}

	/**
	 * Returns the controller to the registry and frees the client's license slot.
	 */
	protected static void releaseController(ControllerInterface controller, String clientId) {
		AgentRegistry.getInstance().releaseController(controller);
		LicenseService.getInstance().releaseClient(clientId);
	}

	/**
	 * A session counts as web only if its factory exists, holds a chrome driver session id and has
	 * the WEB listener.
	 */
	protected boolean isWebSession(String sessionId) {
		CommandFactory factory = this.sessions.get(sessionId);
		return factory != null && factory.getSessionId() != null && factory.getListener() == CommandListener.WEB;
	}

	/**
	 * Removes the first context whose value is this session id; nothing changes when none matches.
	 */
	protected void removeContextFor(String sessionId) {
		String matchingContext = null;
		for (String context : this.sessionContexts.keySet()) {
			if (sessionId.equals(this.sessionContexts.get(context))) {
				matchingContext = context;
				break;
			}
		}
		if (matchingContext != null) {
			this.sessionContexts.remove(matchingContext);
		}
	}

	private boolean isSwitchContext(CommandDefinition currentCommand) {
		return DriverCommand.SWITCH_TO_CONTEXT.equals(currentCommand.driverCommandName);
	}

	/**
	 * Maps the "name" parameter to a listener, checking web aliases first, then non-instrumented,
	 * then instrumented; an absent or unknown name leaves the listener unchanged.
	 */
	private void applyContext(String sessionId, CommandRequest jsonwpRequest) {
		CommandFactory factory = this.sessions.get(sessionId);
		String context = (String) jsonwpRequest.parameters.get("name");
		if (context != null) {
			if (ContextAlias.WEB.hasAlias(context)) {
				factory.setListener(CommandListener.WEB);
			} else if (ContextAlias.NATIVE_NON_INSTRUMENTED.hasAlias(context)) {
				factory.setListener(CommandListener.NATIVE_NON_INSTRUMENTED);
			} else if (ContextAlias.NATIVE_INSTRUMENTED.hasAlias(context)) {
				factory.setListener(CommandListener.NATIVE_INSTRUMENTED);
			}
		}

	}

	/**
	 * Searches for a method with the command's name whose parameter types are its declared param
	 * types in key order, leaving out "id". The search starts at chromeDriverClass and climbs
	 * through superclasses. With no params it looks for a no-argument method.
	 */
	@SuppressWarnings("rawtypes")
	protected boolean hasDriverMethod(CommandDefinition currentCommand) {
		String methodName = currentCommand.driverCommandName;

		Method chromeDriverMethod = null;
		boolean contains = currentCommand.params.containsKey("id");
		int paramCount = currentCommand.params.size();
		if (contains) {
			paramCount--;
		}
		Class<?>[] parameterTypes = null;
		if (paramCount > 0) {
			parameterTypes = new Class<?>[paramCount];
		}
		int idx = 0;
		for (String name : currentCommand.params.keySet()) {
			if ("id".equals(name)) {
				continue;
			}
			parameterTypes[idx++] = currentCommand.params.get(name);
		}
		Class<?> clazz = currentCommand.chromeDriverClass;
		// getDeclaredMethod throws instead of returning null when absent, so each miss moves one
		// superclass up until the hierarchy ends.
		while (clazz != null) {
			try {
				if ((chromeDriverMethod = clazz.getDeclaredMethod(methodName, parameterTypes)) != null) {
					break;
				}
			} catch (NoSuchMethodException | SecurityException e) {
				clazz = (Class) clazz.getSuperclass();
			}
		}

		// first search in the chosen jsonwp webdriver class (ie chromedriver)
		// if not found we perform the check with driver commands.
		return chromeDriverMethod != null || commandNames.contains(methodName);
	}

	private boolean isQuitCommand(CommandDefinition currentCommand) {
		return DriverCommand.QUIT.equals(currentCommand.driverCommandName);
	}

	/**
	 * Describes the forwarded call, e.g. methodName click with parameters {id: 5, sessionId: s}
	 * gives "click(5)"; sessionId is skipped and other values follow the map's iteration order.
	 */
	private CommandRequest buildReportCommand(CommandRequest jsonwpRequest, boolean status) {
		CommandRequest res = new CommandRequest();
		res.methodName = "report";
		res.parameters = new HashMap<String, Object>();
		res.parameters.put("status", status);

		StringBuilder methodCall = new StringBuilder();
		methodCall.append(jsonwpRequest.methodName);
		methodCall.append("(");

		int idx = 0;
		for (String key : jsonwpRequest.parameters.keySet()) {
			if ("sessionId".equals(key)) {
				continue;
			}
			if (idx++ > 0) {
				methodCall.append(", ");
			}
			methodCall.append(jsonwpRequest.parameters.get(key));
		}
		methodCall.append(")");
		res.parameters.put("message", methodCall.toString());

		return res;
	}

	@SuppressWarnings("rawtypes")
	private boolean forwardToChromeDriver(Request request, Response response) {
		String sessionId = this.getSessionId(request);
		CommandFactory factory = this.sessions.get(sessionId);
		String chromeDriverSessionId = factory.getSessionId();

		CloseableHttpResponse httpResponse = null;
		boolean commandStatus;
		try {
			String hostUrl = AgentUrlResolver.forDevice(factory.getClientId()).getUrl().toString();
			String url = request.getResourceRef().toString().replace(request.getHostRef().toString(), hostUrl);
			url = url.replace(sessionId, chromeDriverSessionId).replace("/wd/hub", "");
			httpResponse = sendHttpRequest(url, hostUrl, request.getEntityAsText(), request.getMethod().getName());
			commandStatus = true;
		} catch (IOException e) {
			if (httpResponse != null) {
				response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));
			}
			_log.error("Could not forward request to chrome driver", e);
			sendError(sessionId, ErrorCode.UNHANDLED_ERROR, response, "Could not forward request to chrome driver", null);
			return false;
		}

		// The raw reply is copied into the response as UTF-8 JSON before its status field is
		// inspected.
		try {
			String reply = IOUtils.toString(httpResponse.getEntity().getContent(), "UTF-8");
			Representation entity = new StringRepresentation(reply, MediaType.APPLICATION_JSON);
			entity.setCharacterSet(CharacterSet.UTF_8);
			response.setEntity(entity);
			try {
				Gson gson = new Gson();
				Map json = gson.fromJson(reply, Map.class);
				Object statusVal = json.get("status");
				Integer status = null;
				if (statusVal != null) {
					// Gson parses numbers in an untyped Map as Double, so this is the branch
					// normally taken.
					if (statusVal instanceof Double) {
						status = ((Double) statusVal).intValue();
					} else if (statusVal instanceof Integer) {
						status = (Integer) statusVal;
					}
				}
				if (status != null) {
					commandStatus = status == 0;
				}
			} catch (Exception e) {
				_log.debug("Could not parse chrome driver JSON response");
			}
		} catch (IOException e) {
			_log.error("Could not read content of forwarded response", e);
		} finally {
			// The response is closed once its body has been read; afterwards only its status line
			// is used.
			IOUtils.closeQuietly(httpResponse);
		}
		// The chrome driver's HTTP status is mirrored in this response.
		response.setStatus(Status.valueOf(httpResponse.getStatusLine().getStatusCode()));
		return httpResponse.getStatusLine().getStatusCode() == 200 ? commandStatus : false;
	}

	/**
	 * Sends a request of the given type to the given host and returns its response.
	 */
	protected CloseableHttpResponse sendHttpRequest(String url, String hostUrl, String requestBody,
			String requestType) throws IOException {
		CloseableHttpResponse httpResponse = null;
		HttpRequestBase httpRequest;
		// Only GET, POST, DELETE and PUT are accepted; any other name throws. A body is attached
		// as UTF-8 JSON only to POST and PUT, and only when non-null.
		switch (requestType) {
		case "GET":
			httpRequest = new HttpGet(url);
			break;
		case "POST":
			httpRequest = new HttpPost(url);
			if (requestBody != null) {
				StringEntity stringEntity = new StringEntity(requestBody, "UTF-8");
				httpRequest.addHeader("content-type", "application/json");
				((HttpPost) httpRequest).setEntity(stringEntity);
			}
			break;
		case "DELETE":
			httpRequest = new HttpDelete(url);
			break;
		case "PUT":
			httpRequest = new HttpPut(url);
			if (requestBody != null) {
				StringEntity stringEntity = new StringEntity(requestBody, "UTF-8");
				httpRequest.addHeader("content-type", "application/json");
				((HttpPut) httpRequest).setEntity(stringEntity);
			}
			break;
		default:
			throw new RuntimeException("unknown request type: " + requestType);
		}
		// The request runs against hostUrl as the target host, so the URL may be relative; the
		// caller must close the returned response.
		httpResponse = httpclient.execute(HttpHost.create(hostUrl), httpRequest);
		return httpResponse;
	}

	/**
	 * Asks the chrome driver to delete the given session.
	 */
	protected void closeChromeSession(String sessionId, String clientId) {
		try {
			// The second argument becomes the target host, and the response is closed at once
			// without being read.
			sendHttpRequest("/session/" + sessionId, clientId, null, "DELETE").close();
		} catch (IOException e) {
			_log.error("Could not send close session message to chrome driver", e);
		}
	}


}
