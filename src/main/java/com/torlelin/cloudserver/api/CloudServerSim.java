package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A SIM card that the cloud server can load into a device.
 */
public class CloudServerSim implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}
}
