/*
 * An empty class with no members. It holds no state and does nothing.
 */
package com.torlelin.device.android.minicap.client;

class NoOpMarker {
}
