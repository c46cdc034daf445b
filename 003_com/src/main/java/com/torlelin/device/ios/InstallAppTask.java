/*
 * Installs an app on one device through the native library and reports failure through a shared
 * one-element array. call takes the per-device lock from IosUtils, runs experi_install_app and
 * releases the lock, then copies and frees any native error string. A nonzero result code logs the
 * path and device and writes a message into errorHolder[0]; success leaves that slot untouched.
 */
package com.torlelin.device.ios;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

final class InstallAppTask implements Callable<Void> {
    final String path;
    final String deviceId;
    /**
     * Only index 0 is written, so the array needs at least one element; it is the task's only
     * output.
     */
    final String[] errorHolder;

    InstallAppTask(String path, String deviceId, String[] errorHolder) {
        this.path = path;
        this.deviceId = deviceId;
        this.errorHolder = errorHolder;
    }

    @Override
    public Void call() {
        final PointerByReference pointer = new PointerByReference();
        String zError = null;
        int resultCode;
        ReentrantLock deviceLock = null;
        try {
            // Installs on the same device are serialized by a per-device lock, which is released
            // even if the native call throws.
            deviceLock = IosUtils.getDeviceLock(deviceId);
            deviceLock.lock();
            resultCode = ExperideviceLibrary.experi_install_app(deviceId, path, pointer);
        } finally {
            IosUtils.releaseDeviceLock(deviceId, deviceLock);
        }
        // The pointer is read after the lock is released, and the native text is copied into a
        // Java string before experifree releases it.
        final Pointer pref = pointer.getValue();
        if (pref != null) {
            zError = pref.getString(0);
            ExperideviceLibrary.experifree(pref);
        }
        if (resultCode != 0) {
            IosUtils._log.error("Could not install application from path " + path + " on device #" + deviceId);
            if (zError == null) {
                errorHolder[0] = "Could not install application.";
            } else {
                errorHolder[0] = "Could not install application. " + zError;
            }
        }
        return null;
    }
}
