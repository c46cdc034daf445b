// Stand-in for the JIRA REST Java client (com.atlassian.jira.rest.client), which Maven Central
// does not serve: only the members this program calls, written from its callers.
package com.atlassian.jira.rest.client;

/**
 * A request to the JIRA server failed.
 */
public class RestClientException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RestClientException(String message) {
		super(message);
	}

	public RestClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
