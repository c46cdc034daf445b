/*
 * One request over the config-server connection: it writes to out, reads the reply through the
 * handler and returns whether it succeeded.
 */
package com.torlelin.device.android.minicap.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

interface Request2 {
    boolean execute(DataOutputStream out, DataInputStream in, ResponseHandler reader) throws IOException;
}
