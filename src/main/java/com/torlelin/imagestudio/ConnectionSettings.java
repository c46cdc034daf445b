package com.torlelin.imagestudio;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How to reach a cloud server and sign in to it, read from and written as one connection string:
 * {@code http[s]://[user[:auth]@]host[:port][?project=ID&token=true&accessKey=true&retries=N]}.
 * auth is a token when token=true (an access key when accessKey=true), else the stored, encrypted
 * password. A null or unreadable string gives settings without a host.
 */
public class ConnectionSettings {
	private static final int DEFAULT_RETRY_COUNT = 3;

	private boolean secure;
	private String host;
	private int port = -1;
	private String userName;
	private String auth;
	private String loginProjectId;
	private boolean tokenAuth;
	private boolean accessKey;
	private int retryCount = DEFAULT_RETRY_COUNT;

	public ConnectionSettings(String connection) {
		if (connection == null || connection.trim().isEmpty()) {
			return;
		}
		String text = connection.trim();
		if (!text.contains("://")) {
			text = "http://" + text;
		}
		try {
			URI uri = new URI(text);
			secure = "https".equalsIgnoreCase(uri.getScheme());
			host = uri.getHost();
			port = uri.getPort() >= 0 ? uri.getPort() : (secure ? 443 : 80);
			String userInfo = uri.getRawUserInfo();
			if (userInfo != null) {
				int colon = userInfo.indexOf(':');
				userName = decode(colon < 0 ? userInfo : userInfo.substring(0, colon));
				auth = colon < 0 ? null : decode(userInfo.substring(colon + 1));
			}
			Map<String, String> query = parseQuery(uri.getRawQuery());
			loginProjectId = query.get("project");
			tokenAuth = Boolean.parseBoolean(query.get("token"));
			accessKey = Boolean.parseBoolean(query.get("accessKey"));
			if (query.containsKey("retries")) {
				retryCount = Integer.parseInt(query.get("retries"));
			}
		} catch (URISyntaxException | NumberFormatException e) {
			throw new IllegalArgumentException("Not a cloud server connection: " + connection, e);
		}
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> result = new LinkedHashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
				}
			}
		}
		return result;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public ConnectionSettings copy() {
		return new ConnectionSettings(toString());
	}

	public boolean isSecure() {
		return secure;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getAuth() {
		return auth;
	}

	public String getLoginProjectId() {
		return loginProjectId;
	}

	public boolean isTokenAuth() {
		return tokenAuth;
	}

	public boolean isAccessKey() {
		return accessKey;
	}

	public int getRetryCount() {
		return retryCount;
	}

	/**
	 * The server alone, without sign-in details.
	 */
	public String toAvailableString() {
		return host == null ? "" : (secure ? "https" : "http") + "://" + host + ":" + port;
	}

	/**
	 * The whole connection string, read back by the constructor.
	 */
	@Override
	public String toString() {
		if (host == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(secure ? "https" : "http").append("://");
		if (userName != null) {
			sb.append(encode(userName));
			if (auth != null) {
				sb.append(':').append(encode(auth));
			}
			sb.append('@');
		}
		sb.append(host).append(':').append(port);
		String separator = "?";
		if (loginProjectId != null) {
			sb.append(separator).append("project=").append(encode(loginProjectId));
			separator = "&";
		}
		if (tokenAuth) {
			sb.append(separator).append("token=true");
			separator = "&";
		}
		if (accessKey) {
			sb.append(separator).append("accessKey=true");
			separator = "&";
		}
		if (retryCount != DEFAULT_RETRY_COUNT) {
			sb.append(separator).append("retries=").append(retryCount);
		}
		return sb.toString();
	}
}
