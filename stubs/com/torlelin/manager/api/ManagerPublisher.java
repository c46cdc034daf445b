/*
 * Stand-in for com.torlelin.manager.api.ManagerPublisher (the reporting server's client library,
 * not on Maven Central). A small HTTP client of the reporting server at the session's url
 * ("host:port" or a full http/https address), signing in with an access key (bearer) or with the
 * user name and password (basic):
 *   POST /api/tests                    {"name", "project"}     -> {"id", "link"}  opens the test
 *   POST /api/tests/{id}/properties    {key: value, ...}                          adds properties
 *   POST /api/tests/{id}/files?type=T&name=N  (the file's bytes)                  adds a file
 * A session that already holds a test id adds to that test. Files are sent in the background;
 * waitForPublish waits for them.
 */
package com.torlelin.manager.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class ManagerPublisher {
	private static final Logger log = Logger.getLogger(ManagerPublisher.class);
	private static final Gson gson = new Gson();

	private final TestSession session;
	private final String baseUrl;
	private final ThreadPoolExecutor uploads = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), r -> {
				Thread t = new Thread(r, "report upload");
				t.setDaemon(true);
				return t;
			});
	private final List<Future<?>> pending = new ArrayList<>();

	ManagerPublisher(TestSession session) {
		this.session = session;
		this.baseUrl = toBaseUrl(session.getUrl());
		uploads.allowCoreThreadTimeOut(true);
		if (session.getManagerTestId() == null && baseUrl != null) {
			openTest();
		}
	}

	public TestSession getTestSession() {
		return session;
	}

	/** True when the publisher has a test on the server to add to. */
	public boolean isCurrentSessionValid() {
		return baseUrl != null && session.getManagerTestId() != null;
	}

	public void addProperties(Map<String, String> properties) {
		requireTest();
		post("/api/tests/" + encode(session.getManagerTestId()) + "/properties",
				new StringEntity(gson.toJson(new LinkedHashMap<>(properties)), ContentType.APPLICATION_JSON));
	}

	/** Sends the file in the background; waitForPublish waits until it is sent. */
	public synchronized void addFile(File file, ManagerFileType type) {
		requireTest();
		final String path = "/api/tests/" + encode(session.getManagerTestId()) + "/files?type=" + type.name()
				+ "&name=" + encode(file.getName());
		pending.add(uploads.submit(() -> {
			try {
				post(path, new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
			} catch (RuntimeException e) {
				log.warn("Could not send " + file + " to the reporting server", e);
			}
		}));
	}

	/** Waits until every file added so far is sent (or failed). */
	public void waitForPublish() {
		List<Future<?>> waiting;
		synchronized (this) {
			waiting = new ArrayList<>(pending);
			pending.clear();
		}
		for (Future<?> upload : waiting) {
			try {
				upload.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (Exception e) {
				log.warn("Upload to the reporting server failed", e);
			}
		}
	}

	private void openTest() {
		Map<String, String> test = new LinkedHashMap<>();
		test.put("name", session.getName());
		test.put("project", session.getProject());
		try {
			JsonObject answer = gson.fromJson(post("/api/tests", new StringEntity(gson.toJson(test), ContentType.APPLICATION_JSON)), JsonObject.class);
			if (answer != null && answer.has("id")) {
				session.setManagerTestId(answer.get("id").getAsString());
				if (answer.has("link") && !answer.get("link").isJsonNull()) {
					session.setTestUrl(answer.get("link").getAsString());
				}
			}
		} catch (RuntimeException e) {
			log.warn("Could not open test " + session.getName() + " on " + baseUrl, e);
		}
	}

	private void requireTest() {
		if (!isCurrentSessionValid()) {
			throw new IllegalStateException("No test is open on the reporting server");
		}
	}

	private String post(String path, HttpEntity body) {
		HttpPost request = new HttpPost(baseUrl + path);
		request.setEntity(body);
		if (session.getAccessKey() != null) {
			request.setHeader("Authorization", "Bearer " + session.getAccessKey());
		} else if (session.getUsername() != null) {
			String pair = session.getUsername() + ":" + (session.getPassword() == null ? "" : session.getPassword());
			request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
		}
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(request)) {
			String text = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			int code = response.getStatusLine().getStatusCode();
			if (code / 100 != 2) {
				throw new IllegalStateException("Reporting server answered " + code + " to " + path + ": " + text);
			}
			return text;
		} catch (IOException e) {
			throw new IllegalStateException("Reporting server " + baseUrl + " not reached", e);
		}
	}

	/** "host:port" becomes http://host:port (https for port 443); a full address stays. */
	private static String toBaseUrl(String url) {
		if (url == null || url.trim().isEmpty()) {
			return null;
		}
		String base = url.trim();
		if (!base.toLowerCase().startsWith("http://") && !base.toLowerCase().startsWith("https://")) {
			base = (base.endsWith(":443") ? "https://" + base.substring(0, base.length() - 4) : "http://" + base);
		}
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
