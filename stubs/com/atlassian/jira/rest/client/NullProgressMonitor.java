// Stand-in for the JIRA REST Java client (com.atlassian.jira.rest.client), which Maven Central
// does not serve: only the members this program calls, written from its callers.
package com.atlassian.jira.rest.client;

/**
 * A progress monitor that ignores the progress.
 */
public class NullProgressMonitor implements ProgressMonitor {
	@Override
	public void started() {
	}

	@Override
	public void finished() {
	}
}
