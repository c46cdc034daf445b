package com.torlelin.cloudserver.api;

import java.io.Serializable;

/**
 * A terminal of the mobile switching box attached to a device.
 */
public class CloudServerMssbTerminal implements Serializable {

	private static final long serialVersionUID = 1L;
}
