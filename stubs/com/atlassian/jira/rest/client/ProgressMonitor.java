// Stand-in for the JIRA REST Java client (com.atlassian.jira.rest.client), which Maven Central
// does not serve: only the members this program calls, written from its callers.
package com.atlassian.jira.rest.client;

/**
 * Told about the progress of a request to the JIRA server.
 */
public interface ProgressMonitor {
	void started();

	void finished();
}
