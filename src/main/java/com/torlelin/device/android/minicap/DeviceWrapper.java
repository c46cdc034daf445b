/*
 * Forwards shell commands to a wrapped executor; the registry caches it per device and asks
 * isSameDelegate whether a cached wrapper still matches the caller's executor.
 */
package com.torlelin.device.android.minicap;

import com.torlelin.device.android.ShellExecutor;

class DeviceWrapper implements ShellExecutor {
    private final ShellExecutor delegate;

    DeviceWrapper(ShellExecutor delegate) {
        this.delegate = delegate;
    }

    @Override
    public String execute(String... commands) {
        return delegate.execute(commands);
    }

    public boolean isSameDelegate(ShellExecutor other) {
        // Compares references, so an equal but distinct executor counts as different and leads to
        // a new wrapper.
        return delegate == other;
    }
}
