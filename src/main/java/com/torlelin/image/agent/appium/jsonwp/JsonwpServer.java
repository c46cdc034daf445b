package com.torlelin.image.agent.appium.jsonwp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torlelin.image.agent.appium.backend.commands.CommandFactory;
import com.torlelin.image.agent.appium.backend.commands.CommandName;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;

/**
 * The Appium (JSON wire protocol) endpoint: serves every CommandName route, the session list and
 * the status under /wd/hub on the JDK's HTTP server, handing each request to its handler with the
 * route's {names} as request attributes. A route asked for with another HTTP method goes to its
 * handler, which answers 405; any other address goes to UnknownCommandHandler.
 */
public class JsonwpServer implements HttpHandler {

	private static final Logger _log = Logger.getLogger(JsonwpServer.class.getName());
	private static final String BASE = "/wd/hub";

	private static final class Route {
		final String method;
		final Pattern pattern;
		final List<String> names = new ArrayList<>();
		final Restlet handler;

		/** A URL template such as /session/{sessionId}/element/{id} becomes a pattern with a group per {name}. */
		Route(String method, String template, Restlet handler) {
			this.method = method;
			this.handler = handler;
			StringBuilder regex = new StringBuilder();
			Matcher m = Pattern.compile("\\{(\\w+)\\}").matcher(template);
			int end = 0;
			while (m.find()) {
				regex.append(Pattern.quote(template.substring(end, m.start()))).append("([^/]+)");
				names.add(m.group(1));
				end = m.end();
			}
			pattern = Pattern.compile(regex.append(Pattern.quote(template.substring(end))).toString());
		}
	}

	private final Map<String, CommandFactory> sessions = new ConcurrentHashMap<>();
	private final Map<String, String> sessionCapabilities = Collections.synchronizedMap(new HashMap<>());
	private final List<Route> routes = new ArrayList<>();
	/** Unmatched addresses; those within a session still name it to the handler. */
	private final Route unknown = new Route(null, "/session/{sessionId}/", new UnknownCommandHandler(sessions, sessionCapabilities, null));
	private final HttpServer server;

	private JsonwpServer(int port) throws IOException {
		routes.add(new Route("GET", "/status", new OsInfoHandler(sessions, sessionCapabilities, null)));
		routes.add(new Route("GET", "/sessions", new SessionListHandler(sessions, sessionCapabilities, null)));
		for (CommandName command : CommandName.values()) {
			if (command.urlInfo != null) {
				routes.add(new Route(command.urlInfo.getHttpMethod(), command.urlInfo.getUrl(), command == CommandName.NEW_SESSSION
						? new NewSessionHandler(sessions, sessionCapabilities, command)
						: new JsonwpCommandHandler(sessions, sessionCapabilities, command)));
			}
		}
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(BASE, this);
		// Commands may wait minutes for a device, so each request has its own thread.
		server.setExecutor(Executors.newCachedThreadPool());
	}

	/** Starts the endpoint on the given port (0 takes a free one). */
	public static JsonwpServer start(int port) throws IOException {
		JsonwpServer jsonwpServer = new JsonwpServer(port);
		jsonwpServer.server.start();
		return jsonwpServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath().substring(BASE.length());
		Route found = unknown;
		Matcher values = unknown.pattern.matcher(path);
		boolean matched = values.lookingAt();
		for (Route route : routes) {
			Matcher m = route.pattern.matcher(path);
			if (m.matches() && (found == unknown || route.method.equalsIgnoreCase(method))) {
				found = route;
				values = m;
				matched = true;
				if (route.method.equalsIgnoreCase(method)) {
					break;
				}
			}
		}

		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		String host = exchange.getLocalAddress().getHostString() + ":" + exchange.getLocalAddress().getPort();
		Request request = new Request(new Method(method), "http://" + host + exchange.getRequestURI(),
				body.isEmpty() ? null : new StringRepresentation(body, MediaType.APPLICATION_JSON));
		for (int i = 0; matched && i < found.names.size(); i++) {
			request.getAttributes().put(found.names.get(i), values.group(i + 1));
		}

		Response response = new Response();
		try {
			found.handler.handle(request, response);
		} catch (RuntimeException e) {
			_log.error("JSONWP request " + method + " " + path + " failed", e);
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
			response.setEntity(new StringRepresentation(String.valueOf(e.getMessage()), null));
		}

		Representation entity = response.getEntity();
		String text = Representation.textOf(entity);
		byte[] bytes = new byte[0];
		if (text != null) {
			Charset charset = entity.getCharacterSet() == null ? StandardCharsets.UTF_8 : entity.getCharacterSet().toCharset();
			bytes = text.getBytes(charset);
			String type = entity.getMediaType() == null ? "text/plain" : entity.getMediaType().getName();
			exchange.getResponseHeaders().set("Content-Type", type + "; charset=" + charset.name());
		}
		exchange.sendResponseHeaders(response.getStatus().getCode(), bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
