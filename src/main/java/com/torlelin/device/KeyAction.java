/*
 * Thirteen device key names, with no values or behaviour attached.
 */
package com.torlelin.device;

public enum KeyAction {
    BACK, MENU, WAKE, ENTER, HOME, DEL, DOWN, LEFT, RIGHT, UP, RECENT_APPS, NOTIFICATION, SETTINGS
}
