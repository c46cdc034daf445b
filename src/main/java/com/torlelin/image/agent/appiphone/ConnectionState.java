/*
 * Four connection states, carried without any data or behaviour.
 */
package com.torlelin.image.agent.appiphone;

public enum ConnectionState {
    INIT,
    RUNNING,
    DISCONNECTED,
    EXPIRED,
}
