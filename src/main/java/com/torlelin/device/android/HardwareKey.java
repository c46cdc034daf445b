/*
 * Enumerates hardware and system keys that can be named for a device.
 */
package com.torlelin.device.android;

public enum HardwareKey {
    BACK,
    MENU,
    WAKE,
    ENTER,
    HOME,
    DEL,
    DOWN,
    LEFT,
    RIGHT,
    UP,
    RECENT_APPS,
    NOTIFICATION,
    SETTINGS,
    SEARCH
}
