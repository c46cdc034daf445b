/*
 * Listener with a single no-argument update notification.
 */
package com.torlelin.device.ios;

public interface Callback
{
    void onUpdate();
}
