package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * The user logged in to the cloud server.
 */
public class CloudServerUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String username;
	private String role;
	private String accountStatus;
	private Integer numberOfProjects;
	private Long loginProjectId;
	private Long lastLoginProjectId;
	private String tokens;

	public String getUsername() {
		return username;
	}

	/**
	 * "Admin", "ProjectAdmin" or a plain user role.
	 */
	public String getRole() {
		return role;
	}

	/**
	 * "Expired", "New", "NonAdminUnlicensed" or an active status.
	 */
	public String getAccountStatus() {
		return accountStatus;
	}

	public Integer getNumberOfProjects() {
		return numberOfProjects;
	}

	/**
	 * The project this session logged in to; null when the user has to choose one.
	 */
	public Long getLoginProjectId() {
		return loginProjectId;
	}

	public Long getLastLoginProjectId() {
		return lastLoginProjectId;
	}

	public String getTokens() {
		return tokens;
	}
}
