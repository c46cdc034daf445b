package com.torlelin.image.agent.cloud2;

import com.torlelin.imagestudio.ConnectionSettings;

/**
 * How to reach one cloud server, kept in the settings and used as the server's name:
 * "host:port:user:encryptedPassword:secure". The user is the third field (AgentConnection reads it
 * there); fields that are missing stay null, port -1 and secure false. A connection string
 * ("http[s]://user:auth@host:port", see ConnectionSettings) is read as well.
 */
public class CloudServerData {

	public String host;
	public int port = -1;
	public String userName;
	/** The password as the settings keep it, encrypted. */
	public String password;
	/** Whether the server is reached over https. */
	public boolean secure;

	public CloudServerData(String data) {
		if (data.contains("://")) {
			// The connection-string form that the other cloud server settings use.
			ConnectionSettings settings = new ConnectionSettings(data);
			host = settings.getHost();
			port = settings.getPort();
			userName = settings.getUserName();
			password = settings.getAuth();
			secure = settings.isSecure();
			return;
		}
		String[] fields = data.split(":", 5);
		host = field(fields, 0);
		String portText = field(fields, 1);
		if (portText != null) {
			port = Integer.parseInt(portText.trim());
		}
		userName = field(fields, 2);
		password = field(fields, 3);
		secure = Boolean.parseBoolean(field(fields, 4));
	}

	private static String field(String[] fields, int index) {
		return index < fields.length && !fields[index].isEmpty() ? fields[index] : null;
	}

	public CloudServerData copy() {
		return new CloudServerData(toString());
	}

	@Override
	public String toString() {
		return text(host) + ":" + (port < 0 ? "" : String.valueOf(port)) + ":" + text(userName) + ":" + text(password) + ":" + secure;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}
}
