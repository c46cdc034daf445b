package com.torlelin.device.adb.chrome;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives Chrome on an Android device through its remote debugging port, forwarded to
 * localhost:port: lists the tabs over HTTP (/json) and talks to one tab over its DevTools web
 * socket. All connections are opened through the given SocketChannelFactory, so they can go
 * through an agent's forwarder. The constructor attaches to the first open page.
 */
public class ChromeDebugClient {
	private static final Logger log = LoggerFactory.getLogger(ChromeDebugClient.class);
	private static final String HOST = "localhost";
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^content-length:\\s*(\\d+)");

	private final String serial;
	private final int port;
	private final SocketChannelFactory socketChannelFactory;
	private final long timeoutMs;
	private final AtomicInteger lastId = new AtomicInteger();
	private final Map<Integer, CompletableFuture<JSONObject>> pending = new ConcurrentHashMap<>();
	private WebSocketClient socket;
	private String activeTabId;

	public ChromeDebugClient(String serial, int port, SocketChannelFactory socketChannelFactory, long timeoutMs) {
		this.serial = serial;
		this.port = port;
		this.socketChannelFactory = socketChannelFactory;
		this.timeoutMs = timeoutMs;
		List<JSONObject> pages = listPages();
		if (pages.isEmpty()) {
			throw new IllegalStateException("No Chrome tab is open on " + serial);
		}
		attach(pages.get(0));
	}

	public int getPort() {
		return port;
	}

	public String getActiveTabId() {
		return activeTabId;
	}

	public List<String> getTabIdList() {
		List<String> ids = new ArrayList<>();
		for (JSONObject page : listPages()) {
			ids.add(page.getString("id"));
		}
		return ids;
	}

	/**
	 * Whether the tab this client drives is still open and answers a script within timeout ms
	 */
	public boolean isCurrentTabActive(int timeout) {
		try {
			return getTabIdList().contains(activeTabId) && executeJavaScript("1", timeout) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Brings the tab to the front and drives it from now on; false when no such tab is open
	 */
	public boolean switchToTab(String tabId) {
		for (JSONObject page : listPages()) {
			if (page.getString("id").equals(tabId)) {
				httpGet("/json/activate/" + tabId);
				attach(page);
				return true;
			}
		}
		return false;
	}

	public void navigate(String url) {
		send("Page.navigate", new JSONObject().put("url", url), timeoutMs);
	}

	/**
	 * The script's value as text; null when it gives undefined. A script that throws is reported as
	 * a RuntimeException.
	 */
	public String executeJavaScript(String script, long timeout) {
		JSONObject result = send("Runtime.evaluate",
				new JSONObject().put("expression", script).put("returnByValue", true), timeout);
		if (result.has("exceptionDetails")) {
			throw new RuntimeException("Script failed on " + serial + ": "
					+ result.getJSONObject("exceptionDetails").optString("text"));
		}
		JSONObject value = result.optJSONObject("result");
		if (value == null || !value.has("value") || value.isNull("value")) {
			return null;
		}
		return String.valueOf(value.get("value"));
	}

	/**
	 * Polls the page's readyState until it is "complete"; false when the time runs out first
	 */
	public boolean waitForPageToLoad(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			try {
				if ("complete".equals(executeJavaScript("document.readyState", Math.min(timeoutMs, timeout)))) {
					return true;
				}
			} catch (RuntimeException e) {
				log.debug("readyState not read yet on " + serial, e);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return false;
	}

	public synchronized void close() {
		if (socket != null) {
			socket.close();
			socket = null;
		}
		pending.values().forEach(f -> f.completeExceptionally(new IOException("Chrome client closed")));
		pending.clear();
	}

	private List<JSONObject> listPages() {
		JSONArray tabs = new JSONArray(httpGet("/json"));
		List<JSONObject> pages = new ArrayList<>();
		for (int i = 0; i < tabs.length(); i++) {
			JSONObject tab = tabs.getJSONObject(i);
			if ("page".equals(tab.optString("type")) && tab.has("webSocketDebuggerUrl")) {
				pages.add(tab);
			}
		}
		return pages;
	}

	private String httpGet(String path) {
		try (SocketChannel channel = SocketChannel.open()) {
			socketChannelFactory.connect(channel, HOST, port);
			String request = "GET " + path + " HTTP/1.1\r\nHost: " + HOST + ":" + port + "\r\n\r\n";
			channel.write(ByteBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)));
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			ByteBuffer buffer = ByteBuffer.allocate(8192);
			// Chrome keeps the connection open: the body ends after Content-Length bytes (else at close)
			int body = -1;
			long end = Long.MAX_VALUE;
			while (response.size() < end && channel.read(buffer) >= 0) {
				response.write(buffer.array(), 0, buffer.position());
				buffer.clear();
				String head = response.toString(StandardCharsets.ISO_8859_1.name());
				if (body < 0 && (body = head.indexOf("\r\n\r\n")) >= 0) {
					Matcher length = CONTENT_LENGTH.matcher(head.substring(0, body));
					end = length.find() ? body + 4 + Long.parseLong(length.group(1)) : Long.MAX_VALUE;
				}
			}
			byte[] bytes = response.toByteArray();
			return body >= 0 ? new String(bytes, body + 4, bytes.length - body - 4, StandardCharsets.UTF_8)
					: new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new RuntimeException("Cannot reach Chrome of " + serial + " on port " + port, e);
		}
	}

	private synchronized void attach(JSONObject page) {
		close();
		try {
			URI uri = new URI(page.getString("webSocketDebuggerUrl"));
			WebSocketClient client = new WebSocketClient(uri) {
				@Override
				public void onOpen(ServerHandshake handshake) {
				}

				@Override
				public void onMessage(String message) {
					JSONObject json = new JSONObject(message);
					if (json.has("id")) {
						CompletableFuture<JSONObject> answer = pending.remove(json.getInt("id"));
						if (answer != null) {
							answer.complete(json);
						}
					}
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					log.debug("Chrome tab socket of " + serial + " closed: " + reason);
				}

				@Override
				public void onError(Exception ex) {
					log.warn("Chrome tab socket error on " + serial, ex);
				}
			};
			Socket raw = new Socket();
			socketChannelFactory.connectSocket(raw, InetAddress.getByName(HOST), port, (int) timeoutMs);
			client.setSocket(raw);
			if (!client.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) {
				throw new IOException("Timed out opening Chrome tab " + page.getString("id"));
			}
			socket = client;
			activeTabId = page.getString("id");
		} catch (Exception e) {
			throw new RuntimeException("Cannot attach to Chrome tab on " + serial, e);
		}
	}

	private JSONObject send(String method, JSONObject params, long timeout) {
		WebSocketClient client;
		synchronized (this) {
			client = socket;
		}
		if (client == null) {
			throw new IllegalStateException("Chrome client of " + serial + " is closed");
		}
		int id = lastId.incrementAndGet();
		CompletableFuture<JSONObject> answer = new CompletableFuture<>();
		pending.put(id, answer);
		client.send(new JSONObject().put("id", id).put("method", method).put("params", params).toString());
		try {
			JSONObject reply = answer.get(timeout, TimeUnit.MILLISECONDS);
			if (reply.has("error")) {
				throw new RuntimeException(method + " failed on " + serial + ": " + reply.getJSONObject("error").optString("message"));
			}
			return reply.optJSONObject("result") != null ? reply.getJSONObject("result") : new JSONObject();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(method + " got no answer from Chrome on " + serial, e);
		} finally {
			pending.remove(id);
		}
	}
}
