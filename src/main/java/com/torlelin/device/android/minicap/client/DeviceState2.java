/*
 * Lists the minicap lifecycle states of a device. Each state can also hold a default handler per
 * device serial, which the state machine runs when that state is committed without a callback of
 * its own.
 */
package com.torlelin.device.android.minicap.client;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

enum DeviceState2 {
    UNKNOWN_DEVICE,
    START_CREATING,
    RESTART_CREATING,
    RETRY_TO_SET_UP,
    SET_UP,
    RUNNING,
    TO_RESTART,
    TO_STOP,
    ALMOST_STOPPED,
    STOPPED,
    FAILED_TO_CREATE,
    INTERRUPTED,
    TERMINATED;

    /**
     * Each constant owns its own synchronized map, so a handler registered for a serial on one
     * state is not seen by any other state.
     */
    private final Map<String, DeviceIdStateHandler> mDefaultProcessors = Collections.synchronizedMap(new HashMap<>());

    public void setDefaultProcessor(String serialNumber, DeviceIdStateHandler processor) {
        mDefaultProcessors.put(serialNumber, processor);
    }

    public DeviceIdStateHandler getDefaultProcessor(String serialNumber) {
        return mDefaultProcessors.get(serialNumber);
    }

    @SuppressWarnings("WeakerAccess")
    public static Set<DeviceState2> setFromArray(DeviceState2[] states) {
        return new HashSet<>(Arrays.asList(states));
    }
}
