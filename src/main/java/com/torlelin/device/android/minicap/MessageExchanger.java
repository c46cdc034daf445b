/*
 * One exchange given the outgoing and incoming data streams and a ResponseReader, returning a
 * boolean result.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

interface MessageExchanger {
	boolean execute(DataOutputStream msgToServer, DataInputStream msgFromServer, ResponseReader reader) throws IOException;
}
