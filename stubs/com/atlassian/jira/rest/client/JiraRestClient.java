// Stand-in for the JIRA REST Java client (com.atlassian.jira.rest.client), which Maven Central
// does not serve: only the members this program calls, written from its callers. It talks to the
// server over HTTP with httpclient, signing in with basic authentication.
package com.atlassian.jira.rest.client;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * A client of a JIRA server; the issues it is handed carry their own addresses.
 */
public class JiraRestClient implements Closeable {
	private final CloseableHttpClient http = HttpClients.createDefault();
	private final IssueRestClient issueClient;

	public JiraRestClient(String username, String password) {
		String authorization = username == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.issueClient = new IssueRestClient(http, authorization);
	}

	public IssueRestClient getIssueClient() {
		return issueClient;
	}

	@Override
	public void close() throws IOException {
		http.close();
	}
}
