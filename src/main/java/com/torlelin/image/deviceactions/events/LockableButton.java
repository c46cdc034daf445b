/*
 * Lets several owners disable one device button at the same time; the button is enabled again only
 * when the last owner unlocks it. Owners are kept in a set, so locking twice with the same object
 * needs only one unlock, and unlocking an unknown object changes nothing unless the set is already
 * empty.
 */
package com.torlelin.image.deviceactions.events;

import com.torlelin.device.Device;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.logging.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

public class LockableButton
extends DeviceButton {
    private Set<Object> lockers;

    public LockableButton(Device device, HardwareKey hardwareKey) {
        super(device, hardwareKey);
        this.lockers = new HashSet<Object>();
    }

    /**
     * Synchronized, so a lock and an unlock from different threads cannot interleave between
     * changing the set and updating the enabled state.
     */
    public final synchronized void lock(Object locker) {
        this.lockers.add(locker);
        if (this.isEnabled()) {
            super.setEnabled(false);
        }
    }

    public final synchronized void unlock(Object locker) {
        this.lockers.remove(locker);
        if (!this.isEnabled() && this.lockers.isEmpty()) {
            super.setEnabled(true);
        }
    }

    static {
        LoggerFactory.getLogger(LockableButton.class);
    }
}
