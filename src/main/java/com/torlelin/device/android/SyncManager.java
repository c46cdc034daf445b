/*
 * Each constant pairs a backslash-separated relative path with the display name of an application.
 */
package com.torlelin.device.android;

public enum SyncManager {
    HTC("HTC\\HTC Sync Manager", "HTC Sync"), SAMSUNG3("Samsung\\Kies3", "Samsung Kies3"), SAMSUNG("Samsung\\kies", "Samsung Kies");
    public String path;
    public String appName;

    private SyncManager(String path, String appName) {
        this.path = path;
        this.appName = appName;
    }

}
