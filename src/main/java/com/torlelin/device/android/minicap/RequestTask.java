/*
 * One request and reply exchange on the config-server streams; returning false tells the
 * connection to close itself.
 */
package com.torlelin.device.android.minicap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

interface RequestTask {
    boolean execute( DataOutputStream out , DataInputStream in , ResponseChannel channel ) throws IOException;
}
