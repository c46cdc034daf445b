/*
 * An outgoing unit of data that writes itself to the given stream.
 */
package com.torlelin.device.ios;

import java.io.DataOutputStream;

interface Message {
	public void send(DataOutputStream stream);
}
