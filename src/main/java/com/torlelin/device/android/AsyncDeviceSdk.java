/*
 * Starts a background 'ps -e' probe as soon as it is constructed. Stability questions are answered
 * by blocking on that probe, while the SDK level is known up front and returned without waiting.
 * When the probe completes with a non-null pair, that pair is wrapped in a CachedDeviceSdk and put
 * in the shared cache under the device id. The hex placeholder serial is the exception and is not
 * cached. Later lookups through DeviceSdk.forSerial then get the stored answer instead of probing
 * again.
 */
package com.torlelin.device.android;

import com.torlelin.utils.scheduling.BackgroundExecutor;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.lang3.tuple.Pair;

class AsyncDeviceSdk extends DeviceSdk {
    private final Future<Pair<Boolean, Integer>> pending;
    private final String deviceId;
    private final int sdkLevel;

    AsyncDeviceSdk(String deviceId, int sdkLevel) {

        // The probe reads this.sdkLevel, so the field must be set before submitting. The probe
        // receives the deviceId parameter rather than the field, so assigning the field afterwards
        // does not affect it.
        this.sdkLevel = sdkLevel;
        pending = BackgroundExecutor.getInstance().submitNamedCallable(
                "Test 'ps -e' on #" + deviceId,
                new PsCountProbe(deviceId, this.sdkLevel));
        this.deviceId = deviceId;
    }

    @Override
    public int getSdk() {
        return sdkLevel;
    }

    @Override
    public boolean isStable() {
        Pair<Boolean, Integer> result = awaitResult();
        // An interrupted or failed probe yields null and is reported as not stable.
        return result != null && result.getLeft();
    }

    private Pair<Boolean, Integer> awaitResult() {
        try {
            // Blocks until the probe finishes. A completed Future returns the same pair on every
            // later get, so only the first call waits.
            Pair<Boolean, Integer> result = pending.get();
            if (result != null && !isHexSerial(deviceId)) {
                // synchronously update cache
                CachedDeviceSdk cachedValue = new CachedDeviceSdk(result);
                // The cache is a plain HashMap that checkDeviceCache also uses, so every access
                // locks on the map itself.
                synchronized (cache) {
                    cache.put(deviceId, cachedValue);
                }
            }
            return result;
        } catch (InterruptedException e) {
            log.error(() -> "Testing 'ps -e' on #" + deviceId + " has been interrupted", e);
            // Restores the interrupt flag that the caught exception cleared.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            log.error(() -> "Testing 'ps -e' on #" + deviceId + " has caused an unknown error", e);
            return null;
        }
    }
}
