package com.torlelin.licenseutil;

import Aladdin.Hasp;

/**
 * Mutable holder pairing a CapabilityType with a Hasp. toString shows only the type.
 */
public class Capability {
    private CapabilityType capability;
    private Hasp hasp;

    public Capability(CapabilityType capability, Hasp hasp) {
        this.capability = capability;
        this.hasp = hasp;
    }

    public CapabilityType getCapability() {
        return capability;
    }

    public void setCapability(CapabilityType capability) {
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
        return "Capability{" +
                capability +
                '}';
    }
}
