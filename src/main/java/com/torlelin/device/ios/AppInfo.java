/*
 * Holds one installed app's bundle metadata: identifier, names, executable, path, debug flag,
 * version strings and URL schemes. Every value is set once in the constructor and there are no
 * setters; AppListParser builds instances from a device app-list dictionary.
 */
package com.torlelin.device.ios;

import java.util.ArrayList;
import java.util.Collection;

public class AppInfo {

    private String bundleName;
    private String bundleDisplayName;
    private String bundleExecutable;
    private String bundleId;
    private String path;
    private boolean debug;
    private String version;
    private String buildVersion;
    private Collection<String> urlSchemes;


    public AppInfo(String bundleId, String path, boolean debug, String version, Collection<String> urlSchemes, String bundleName, String bundleDisplayName, String bundleExecutable, String buildVersion) {
        this.bundleId = bundleId;
        this.path = path;
        this.debug = debug;
        this.version = version;
        this.bundleName = bundleName;
        this.bundleDisplayName = bundleDisplayName;
        this.bundleExecutable = bundleExecutable;
        // The schemes are copied into a new list, so later changes to the caller's collection
        // don't show here; a null collection makes the ArrayList constructor throw
        // NullPointerException.
        this.urlSchemes = new ArrayList<>(urlSchemes);
        this.buildVersion = buildVersion;
    }

    public String getBundleId() {
        return bundleId;
    }

    public String getPath() {
        return path;
    }

    public String getBuildVersion() {
        return buildVersion;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public Collection<String> getUrlSchemes() {
        return urlSchemes;
    }

    public String getBundleName() {
        return bundleName;
    }

    public String getBundleDisplayName() {
        return bundleDisplayName;
    }

    public String getBundleExecutable() {
        return bundleExecutable;
    }

    /**
     * Only bundle id, path, debug and version are printed, e.g. {bundleId='a.b', path='/x',
     * debug=false, version='1.0'}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("bundleId='").append(bundleId).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", debug=").append(debug);
        sb.append(", version='").append(version).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
