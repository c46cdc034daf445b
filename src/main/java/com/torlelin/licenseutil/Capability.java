/*
 * Plain holder tying one licensed feature to the Hasp it belongs to; both fields can be replaced
 * after construction through the setters.
 */
package com.torlelin.licenseutil;

import Aladdin.Hasp;
import imagestudio.LicenseFeature;

/**
 * Mutable holder pairing a LicenseFeature with a Hasp. toString shows only the type.
 */
public class Capability {
    private LicenseFeature capability;
    private Hasp hasp;

    public Capability(LicenseFeature capability, Hasp hasp) {
        this.capability = capability;
        this.hasp = hasp;
    }

    public LicenseFeature getCapability() {
        return capability;
    }

    public void setCapability(LicenseFeature capability) {
        this.capability = capability;
    }

    public Hasp getHasp() {
        return hasp;
    }

    public void setHasp(Hasp hasp) {
        this.hasp = hasp;
    }

    @Override
    public String toString() {
        // For a feature whose toString is X the result is Capability{X}; a null feature gives
        // Capability{null}.
        return "Capability{" +
                capability +
                '}';
    }
}
