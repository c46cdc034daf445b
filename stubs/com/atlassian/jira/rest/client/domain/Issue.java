// Stand-in for the JIRA REST Java client (com.atlassian.jira.rest.client), which Maven Central
// does not serve: only the members this program calls, written from its callers.
package com.atlassian.jira.rest.client.domain;

import java.net.URI;

/**
 * An issue on the JIRA server: its key (such as "PROJ-12") and its address.
 */
public class Issue {
	private final URI self;
	private final String key;

	public Issue(URI self, String key) {
		this.self = self;
		this.key = key;
	}

	public URI getSelf() {
		return self;
	}

	public String getKey() {
		return key;
	}

	/**
	 * Where files are posted to attach them to this issue.
	 */
	public URI getAttachmentsUri() {
		String base = self.toString();
		return URI.create(base.endsWith("/") ? base + "attachments" : base + "/attachments");
	}
}
