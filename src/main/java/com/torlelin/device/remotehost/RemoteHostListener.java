package com.torlelin.device.remotehost;

/**
 * A listener that RemoteHostManager keeps (weakly) for the remote host device.
 */
public interface RemoteHostListener {
}
