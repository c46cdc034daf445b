/*
 * Common contract for the transports MinicapConnection chooses between: open a socket, report
 * readiness and remove the forwarding.
 */
package com.torlelin.device.android.minicap;

import java.net.Socket;

abstract class ServiceConnection {
    final MinicapConnection owner;

    ServiceConnection(MinicapConnection owner) {
        this.owner = owner;
    }

    public abstract Socket openSocket();

    public abstract boolean initialized();

    public abstract void close();
}
