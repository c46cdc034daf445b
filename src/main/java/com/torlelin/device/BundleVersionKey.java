/*
 * Enumerates two bundle version keys whose toString returns the key string, such as
 * CFBundleVersion, not the constant name.
 */
package com.torlelin.device;

public enum BundleVersionKey {
    CFBUNDLE_VERSION("CFBundleVersion"),
    CFBUNDLE_SHORT_VERSION("CFBundleShortVersionString");

    private final String name;

    private BundleVersionKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
