/*
 * Stand-in for com.torlelin.manager.api.TestSession (the reporting server's client library, not
 * on Maven Central): one test on the reporting server, with the server address, the sign-in (a
 * password or an access key) and the project. The test id and its page are set once the test is
 * opened on the server (or the id is given, to add to a test opened before).
 */
package com.torlelin.manager.api;

public class TestSession {
	private final String name;
	private String url;
	private String username;
	private String password;
	private String accessKey;
	private String project;
	private String managerTestId;
	private String testUrl;

	TestSession(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public TestSession setUrl(String url) {
		this.url = url;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public TestSession setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public TestSession setPassword(String password) {
		this.password = password;
		return this;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public TestSession setAccessKey(String accessKey) {
		this.accessKey = accessKey;
		return this;
	}

	public String getProject() {
		return project;
	}

	public TestSession setProject(String project) {
		this.project = project;
		return this;
	}

	public String getManagerTestId() {
		return managerTestId;
	}

	public TestSession setManagerTestId(String managerTestId) {
		this.managerTestId = managerTestId;
		return this;
	}

	/**
	 * The path of the test's page on the server, as the server gave it when the test was opened.
	 *
	 * @throws IllegalStateException when the server gave none (or the test was not opened here)
	 */
	public String getTestUrl() {
		if (testUrl == null) {
			throw new IllegalStateException("The server gave no page for test " + managerTestId);
		}
		return testUrl;
	}

	void setTestUrl(String testUrl) {
		this.testUrl = testUrl;
	}
}
