/*
 * Parses a dotted Appium version into major, minor and patch numbers and compares versions
 * component by component. Missing parts stay 0, parts after the third are ignored, and any
 * non-numeric part becomes an IllegalArgumentException.
 */
package com.torlelin.image.agent.appium.backend.capabilities;

public class AppiumVersion {
    private int patch = 0;
    private int minor = 0;
    private int major = 0;
    private final String versionString;

    public AppiumVersion(String appiumVersion) {
        if (appiumVersion == null || appiumVersion.trim().isEmpty()) {
            throw new IllegalArgumentException("Failed to parse appium version, appium version is empty");
        }

        try {
            String versionParts[] = appiumVersion.split("\\.");

            // A string of only dots, such as ..., splits into an empty array because split drops
            // trailing empty strings.
            if (versionParts.length == 0) {
                throw new IllegalArgumentException("Failed to parse appium version, appium version = \"" + appiumVersion + "\"");
            }

            if (versionParts.length >= 1) {
                this.major = Integer.parseInt(versionParts[0].trim());
            }

            if (versionParts.length >= 2) {
                this.minor = Integer.parseInt(versionParts[1].trim());
            }

            if (versionParts.length >= 3) {
                this.patch = Integer.parseInt(versionParts[2].trim());
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Failed to parse appium version, " + e.getMessage());
        }

        // Normalised form built from the parsed numbers: input 1.8 prints as 1.8.0.
        this.versionString = this.major + "." + this.minor + "." + this.patch;
    }

    public boolean isBefore180() {
        AppiumVersion appium180 = new AppiumVersion("1.8.0");
        return this.isOlderThan(appium180);
    }

    /**
     * Equal versions are not older; for example 1.7.9 is older than 1.8.0, while 1.8.0 is not.
     */
    boolean isOlderThan(AppiumVersion other) {
        return
                this.major < other.major
                        || (this.major == other.major && this.minor < other.minor)
                        || (this.major == other.major && this.minor == other.minor && this.patch < other.patch);
    }

    public int getPatch() {
        return patch;
    }

    public int getMinor() {
        return minor;
    }

    public int getMajor() {
        return major;
    }

    @Override
    public String toString() {
        return versionString;
    }
}
