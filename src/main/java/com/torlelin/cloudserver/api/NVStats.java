package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * Network virtualization statistics of an application, as the cloud server gathers them.
 */
public class NVStats implements Serializable {

	private static final long serialVersionUID = 1L;
}
