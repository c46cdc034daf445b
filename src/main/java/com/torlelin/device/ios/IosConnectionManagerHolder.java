/*
 * Holds the one IosConnectionManager, built when getInstance first reads this field.
 */
package com.torlelin.device.ios;

class IosConnectionManagerHolder {
    private IosConnectionManagerHolder() {
    }

    static final IosConnectionManager instance = new IosConnectionManager();
}
