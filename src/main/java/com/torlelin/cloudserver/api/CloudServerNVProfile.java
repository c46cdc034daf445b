package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A network virtualization profile defined on the cloud server.
 */
public class CloudServerNVProfile implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}
}
