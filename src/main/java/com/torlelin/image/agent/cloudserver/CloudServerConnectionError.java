package com.torlelin.image.agent.cloudserver;

/**
 * Why a connectivity check found the cloud server not connected.
 */
public enum CloudServerConnectionError {
	GENERAL_FAILURE,
	BAD_CREDENTIALS,
	ACCOUNT_TEMPORARY,
	ACCOUNT_EXPIRED,
	ACCOUNT_LOCKED,
	CLOUD_SERVER_NOT_DEFINED,
	ACCOUNT_NEEDS_ADMIN_PACKAGE,
	NOT_ASSIGNED_TO_PROJECT,
	SECURITY_EXCEPTION
}
