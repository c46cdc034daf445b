package com.torlelin.imagestudio.model;

/**
 * State of an operating system service, as a service query reports it.
 */
public enum ServiceStatus {
	SERVICE_STATUS_STOPPED,
	SERVICE_STATUS_STARTING,
	SERVICE_STATUS_STOPPING,
	SERVICE_STATUS_RUNNING,
	SERVICE_STATUS_CANNOT_IDENTIFY
}
