/*
 * Two volume keys whose toString returns their lowercase text, volume_up or volume_down.
 */
package com.torlelin.device.ios.connection;

enum VolumeKey {
    UP("volume_up"), DOWN("volume_down");
    private String text;

    VolumeKey(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
