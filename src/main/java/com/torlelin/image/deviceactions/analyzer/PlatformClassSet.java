/*
 * Wraps a fixed list of device-type and class-name pairs and answers whether a class name appears
 * in it, comparing names exactly and case-sensitively.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.device.DeviceType;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

public final class PlatformClassSet {
    public final List<ImmutablePair<DeviceType, String>> platformClasses;

    @SafeVarargs
    public PlatformClassSet(final ImmutablePair<DeviceType, String>... platformClasses) {
        // Arrays.asList gives a fixed-size view over the varargs array, so the list cannot grow or
        // shrink.
        this.platformClasses = Arrays.asList(platformClasses);
    }

    public final boolean hasClassName(final String className, final DeviceType deviceType) {
        for (ImmutablePair<DeviceType, String> pair : platformClasses) {
            if (pair.getRight().equals(className)) {
                return true; // the device type is not taken into account
            }
        }
        return false;
    }
}
