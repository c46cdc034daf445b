/*
 * Answers stability and SDK queries from an already computed probe pair, where the left value is
 * the stability flag and the right value is the SDK level, without touching the device.
 */
package com.torlelin.device.android;

import org.apache.commons.lang3.tuple.Pair;

class CachedDeviceSdk extends DeviceSdk {
    private final Pair<Boolean, Integer> cachedResult;

    CachedDeviceSdk(Pair<Boolean, Integer> cachedResult) {
        this.cachedResult = cachedResult;
    }

    @Override
    public boolean isStable() {
        return cachedResult.getLeft();
    }

    @Override
    public int getSdk() {
        return cachedResult.getRight();
    }
}
