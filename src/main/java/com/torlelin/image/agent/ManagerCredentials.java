package com.torlelin.image.agent;

/**
 * How the agent signs in to the reporting server: the user name, and as auth either the plain
 * password or an access key (accessKey tells which), with the project the user works in.
 */
public class ManagerCredentials {
	private String username;
	private String auth;
	private boolean accessKey;
	private String project;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public boolean isAccessKey() {
		return accessKey;
	}

	public void setAccessKey(boolean accessKey) {
		this.accessKey = accessKey;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}
}
