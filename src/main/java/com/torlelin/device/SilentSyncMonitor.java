package com.torlelin.device;

import com.android.ddmlib.SyncService.ISyncProgressMonitor;

/**
 * Ignores every progress callback and never asks for cancellation.
 */
final class SilentSyncMonitor implements ISyncProgressMonitor {
    SilentSyncMonitor(AndroidDeviceController device) {
    }

    @Override
    public void advance(int current) {
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public void start(int totalWork) {
    }

    @Override
    public void startSubTask(String name) {
    }

    @Override
    public void stop() {
    }
}
