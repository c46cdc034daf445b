/*
 * Builds or reuses the DeviceWrapper cached for a device id in a map of soft references. The
 * registry invokes it through lockedRefs.apply as its untyped TriFunction, whose apply casts the
 * three arguments and delegates to getOrCreate.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ShellExecutor;
import com.torlelin.utils.TriFunction;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Map;

class ClientFactory implements TriFunction {

    final MinicapRegistry registry;

    ClientFactory(MinicapRegistry registry) {
        this.registry = registry;
    }

    public DeviceWrapper getOrCreate(Map<String, Reference<DeviceWrapper>> map, String deviceId, ShellExecutor device) {
        final Reference<DeviceWrapper> ref = map.get(deviceId);
        DeviceWrapper client;
        // A new wrapper replaces the entry when none exists, when the soft reference was cleared,
        // or when the cached wrapper holds a different executor instance.
        if (ref == null || (client = ref.get()) == null || !client.isSameDelegate(device)) {
            client = new DeviceWrapper(device);
            map.put(deviceId, new SoftReference<>(client));
        }
        return client;
    }

    @Override
    public Object apply(Object t, Object u, Object v) {
        return getOrCreate((Map<String, Reference<DeviceWrapper>>) t, (String) u, (ShellExecutor) v);
    }
}
