// Stand-in for the JIRA REST Java client (com.atlassian.jira.rest.client), which Maven Central
// does not serve: only the members this program calls, written from its callers. It talks to the
// server over HTTP with httpclient.
package com.atlassian.jira.rest.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Issue requests to a JIRA server.
 */
public class IssueRestClient {
	private final CloseableHttpClient http;
	private final String authorization;

	IssueRestClient(CloseableHttpClient http, String authorization) {
		this.http = http;
		this.authorization = authorization;
	}

	/**
	 * Uploads the stream as a file named filename to the issue's attachments address.
	 */
	public void addAttachment(ProgressMonitor progressMonitor, URI attachmentsUri, InputStream in, String filename) {
		HttpPost post = new HttpPost(attachmentsUri);
		if (authorization != null) {
			post.setHeader("Authorization", authorization);
		}
		// The server refuses uploads without this header.
		post.setHeader("X-Atlassian-Token", "nocheck");
		post.setEntity(MultipartEntityBuilder.create()
				.addBinaryBody("file", in, ContentType.APPLICATION_OCTET_STREAM, filename)
				.build());
		progressMonitor.started();
		try {
			HttpResponse response = http.execute(post);
			int status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (status < 200 || status >= 300) {
				throw new RestClientException("Attaching " + filename + " failed: HTTP " + status + " " + body);
			}
		} catch (IOException e) {
			throw new RestClientException("Attaching " + filename + " failed", e);
		} finally {
			post.releaseConnection();
			progressMonitor.finished();
		}
	}
}
