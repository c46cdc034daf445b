/*
 * Shell commands are joined into one string, run through IDevice.executeShellCommand, and the
 * collected bytes are decoded with the platform default charset. Listener, screen-info and
 * availability calls go straight to the delegate. Without a delegate they answer false, nothing,
 * null or DONT_CARE. isDelegateOf compares by reference, so only the very instance that was
 * wrapped matches.
 */
package com.torlelin.device.android.minicap.client;

import com.android.ddmlib.IDevice;
import com.torlelin.device.Orientation;
import com.torlelin.device.ForwardListener;
import com.torlelin.device.android.AndroidDeviceControl;
import com.torlelin.device.android.OutputStreamReceiver;
import com.torlelin.logging.AppLogger;
import com.torlelin.utils.Ternary;
import com.google.common.base.Joiner;
import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;

/**
 * Wraps an AndroidDeviceControl and runs shell commands through ddmlib's IDevice when one is available,
 * falling back to the wrapped control otherwise.
 */
class ShellFallbackDevice implements AndroidDeviceControl {
    private final static AppLogger _log = AppLogger.getLogger(ShellFallbackDevice.class);
    private final AndroidDeviceControl delegate;
    private final IDevice device;

    ShellFallbackDevice(AndroidDeviceControl delegate, IDevice device) {
        this.delegate = delegate;
        this.device = device;
    }

    @Override
    @SneakyThrows
    public String runShell(String... commands) {
        if (device != null) {
            try (final ByteArrayOutputStream output = new ByteArrayOutputStream();
                 final OutputStreamReceiver receiver = new OutputStreamReceiver(output)) {
                // Arguments are joined with plain spaces and no quoting, so an argument that
                // contains a space reaches the shell as two words.
                device.executeShellCommand(Joiner.on(' ').join(commands), receiver);
                return new String(output.toByteArray());
            }
        } else {
            _log.warn("Abnormal state detect, calling ddmlib to run adb shell for the second time.");
            return delegate.runShell(commands);
        }
    }

    @Override
    public boolean registerListener(ForwardListener listener) {
        return delegate != null && delegate.registerListener(listener);
    }

    @Override
    public void unregisterListener(ForwardListener listener) {
        if (delegate != null) {
            delegate.unregisterListener(listener);
        }
    }

    @Override
    public Orientation getScreenInfo() {
        return delegate == null ? null : delegate.getScreenInfo();
    }

    @Override
    public Ternary getAvailability() {
        return delegate == null ? Ternary.DONT_CARE : delegate.getAvailability();
    }

    public boolean isDelegateOf(AndroidDeviceControl someDevice) {
        return delegate == someDevice;
    }
}
