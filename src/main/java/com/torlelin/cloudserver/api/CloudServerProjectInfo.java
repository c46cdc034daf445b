package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A cloud project of the user.
 */
public class CloudServerProjectInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
