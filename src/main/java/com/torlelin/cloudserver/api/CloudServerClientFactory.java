package com.torlelin.cloudserver.api;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpRequestInterceptor;

/**
 * Builds the clients of the cloud server (HTTP invoker at http(s)://host:port/remoting/
 * CloudServerFacade). Every request of every client carries the credentials set last: a bearer
 * token, or user and password (Basic) with the login project, when one is set, in the ProjectName
 * header.
 */
public class CloudServerClientFactory {

	private static volatile String authorization;
	private static volatile String projectHeader;

	private static final HttpRequestInterceptor CREDENTIALS = (request, context) -> {
		String auth = authorization;
		if (auth != null) {
			request.setHeader("Authorization", auth);
		}
		String project = projectHeader;
		if (project != null) {
			request.setHeader("ProjectName", project);
		}
	};

	public static CloudServerFacade create(String host, int port, int connectTimeoutMillis, int readTimeoutMillis,
			boolean secure) {
		String baseUrl = (secure ? "https://" : "http://") + host + ":" + port;
		return AgentManagementClientFactory.createRemoteClient(CloudServerFacade.class, baseUrl, connectTimeoutMillis,
				readTimeoutMillis, secure, CREDENTIALS);
	}

	public static void setCredentials(String token) {
		authorization = "Bearer " + token;
		projectHeader = null;
	}

	public static void setCredentials(String username, String password) {
		setCredentials(username, password, null, true);
	}

	/**
	 * loginProjectId, when not empty, selects the project of the session. The credentials go with
	 * every request, so no login is kept on this side for useCached to reuse or drop.
	 */
	public static void setCredentials(String username, String password, String loginProjectId, boolean useCached) {
		authorization = "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		projectHeader = loginProjectId == null || loginProjectId.isEmpty() ? null : "id:" + loginProjectId;
	}

	public static void closeClient(Object client) {
		AgentManagementClientFactory.closeClient(client);
	}
}
