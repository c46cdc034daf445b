/*
 * Connection to a device: sendCommand sends one command string and returns the raw reply, and
 * readResponse returns a BBResponse.
 */
package com.torlelin.image.agent.bb.uinative;

import java.io.IOException;

public interface BBDeviceAdaptor {
	String sendCommand(String cmd) throws IOException;
	BBResponse readResponse();

}
