package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * An application stored on the cloud server.
 */
public class CloudServerApplicationInfo implements Serializable {

	private static final long serialVersionUID = 1L;
}
