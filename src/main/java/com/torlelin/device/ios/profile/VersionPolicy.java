/*
 * Selects numeric version or version name as the cached IPA name suffix.
 */
package com.torlelin.device.ios.profile;

public enum VersionPolicy {
    SINGLE_VERSION_FOR_APP,
    MULTIPLE_VERSIONS_FOR_APP
}
