package com.torlelin.cloudserver.api;

import com.torlelin.cloudagent.api.AgentManagementClientFactory;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Builds the clients of the cloud server (HTTP invoker at http(s)://host:port/remoting/
 * CloudServerFacade). Each client carries its own credentials: those that setCredentials sets
 * after the client is created, on the same thread (as CloudServerLogic.reconnect does), a bearer
 * token, or user and password (Basic) with the login project, when one is set, in the
 * ProjectName header.
 */
public class CloudServerClientFactory {

	private static final ThreadLocal<Credentials> created = new ThreadLocal<>();

	public static CloudServerFacade create(String host, int port, int connectTimeoutMillis, int readTimeoutMillis,
			boolean secure) {
		String baseUrl = (secure ? "https://" : "http://") + host + ":" + port;
		Credentials credentials = new Credentials();
		created.set(credentials);
		return AgentManagementClientFactory.createRemoteClient(CloudServerFacade.class, baseUrl, connectTimeoutMillis,
				readTimeoutMillis, secure, credentials);
	}

	public static void setCredentials(String token) {
		created.get().set("Bearer " + token, null);
	}

	public static void setCredentials(String username, String password) {
		setCredentials(username, password, null, true);
	}

	/**
	 * loginProjectId, when not empty, selects the project of the session. The credentials go with
	 * every request, so no login is kept on this side for useCached to reuse or drop.
	 */
	public static void setCredentials(String username, String password, String loginProjectId, boolean useCached) {
		created.get().set("Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)),
				loginProjectId == null || loginProjectId.isEmpty() ? null : "id:" + loginProjectId);
	}

	public static void closeClient(Object client) {
		AgentManagementClientFactory.closeClient(client);
	}

	/**
	 * The credentials of one client, put on each of its requests.
	 */
	private static final class Credentials implements HttpRequestInterceptor {
		private volatile String authorization;
		private volatile String projectHeader;

		void set(String authorization, String projectHeader) {
			this.authorization = authorization;
			this.projectHeader = projectHeader;
		}

		@Override
		public void process(HttpRequest request, HttpContext context) {
			String auth = authorization;
			if (auth != null) {
				request.setHeader("Authorization", auth);
			}
			String project = projectHeader;
			if (project != null) {
				request.setHeader("ProjectName", project);
			}
		}
	}
}
