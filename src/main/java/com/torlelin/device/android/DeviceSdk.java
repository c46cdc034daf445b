/*
 * Base type for per-device stability answers, plus static helpers that read the SDK level from
 * device properties. forSerial hands out instances: the hex placeholder serial always gets a fresh
 * AsyncDeviceSdk. Any other serial shares one cache entry, which starts as an AsyncDeviceSdk and
 * is replaced by a CachedDeviceSdk once its probe completes. The cache map is guarded by
 * synchronizing on the map itself.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.ProcessRunner;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class DeviceSdk {

    public static int getSdkVersion(AndroidDevice device) {
        try {
            // For level 25 and above, a non-empty preview level is added; for example, SDK 25 with
            // preview 1 gives 26. Any exception while reading or parsing either property, such as
            // non-numeric text, is logged and returns getDefaultSdk(), which is 0.
            int sdk = Integer.parseInt(device.getProperty(AndroidProp.SDK_LEVEL.get()).trim());
            if (sdk >= 25) {
                String preview = device.getProperty(AndroidProp.PREVIEW_SDK_LEVEL.get());
                if (StringUtils.isNotEmpty(preview)) {
                    sdk += Integer.parseInt(preview.trim());
                }
            }
            return sdk;
        } catch (Exception e) {
            log.error(() -> "Could not retrieve integer property ro.build.version.sdk from " + device.getSerialNumber(), e);
            return getDefaultSdk();
        }
    }

    public static int getDefaultSdk() {
        return 0;
    }

    /**
     * Same lookup and preview rule as the AndroidDevice overload, applied to a ddmlib IDevice.
     */
    public static int getSdkVersion(IDevice device) {
        try {
            int sdk = Integer.parseInt(device.getProperty(AndroidProp.SDK_LEVEL.get()).trim());
            if (sdk >= 25) {
                String preview = device.getProperty(AndroidProp.PREVIEW_SDK_LEVEL.get());
                if (StringUtils.isNotEmpty(preview)) {
                    sdk += Integer.parseInt(preview.trim());
                }
            }
            return sdk;
        } catch (Exception e) {
            log.error(() -> "Could not retrieve integer property ro.build.version.sdk from " + device.getSerialNumber(), e);
            return getDefaultSdk();
        }
    }

    final static ProcessRunner adbHelper = ProcessRunner.getInstance();
    /**
     * Keyed by device serial; holds AsyncDeviceSdk or CachedDeviceSdk entries.
     */
    final static Map<String, DeviceSdk> cache = new HashMap<>();

    final static AppLogger log = AppLogger.getLogger(DeviceSdk.class);

    public static DeviceSdk forSerial(String deviceId, int sdkLevel) {
        return isHexSerial(deviceId)
                ? new AsyncDeviceSdk(deviceId, sdkLevel)
                : checkDeviceCache(deviceId, sdkLevel);
    }

    private static DeviceSdk checkDeviceCache(String deviceId, int sdkLevel) {
        synchronized (cache) {
            // Running computeIfAbsent under the lock means concurrent calls for one serial share a
            // single probe.
            return cache.computeIfAbsent(deviceId, id -> new AsyncDeviceSdk(id, sdkLevel));
        }
    }

    public abstract boolean isStable();

    public abstract int getSdk();

    public static boolean isHexSerial(String serial) {
        // Case-insensitive match against one fixed serial. Serials that match are never cached,
        // either here or in AsyncDeviceSdk.awaitResult.
        return "0123456789ABCDEF".equalsIgnoreCase(serial);
    }
}
