/*
 * Adapts a ddmlib IDevice to the AndroidDevice interface, mostly by plain delegation, with
 * @SneakyThrows rethrowing ddmlib's checked exceptions unchecked. Shell output is collected into a
 * UTF-8 string, and failures are wrapped as InternalException. A "getevent" stream can also be
 * captured: restartAdb starts it into a fresh InputEventReceiver, and getBuildInfo cancels that
 * receiver and returns its buffer. Both methods coordinate through eventListenerLock. The serial
 * number is cached once at construction, while getDeviceSerialNumber asks the device on every
 * call.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.device.InputEventReceiver;
import com.torlelin.image.agent.InternalException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

/**
 * Wraps a ddmlib device object.
 */
public class AndroidDevice2 implements AndroidDevice {
    /**
     * Replaceable through setDevice, but serialNumber keeps the value computed from the first
     * device.
     */
    private IDevice device;
    private InputEventReceiver eventListener;
    private final Object eventListenerLock = new Object();
    /**
     * Computed once by AndroidDeviceUtils.getDeviceId in the constructor.
     */
    private String serialNumber;

	public AndroidDevice2(IDevice device) {
		this.device = device;
		serialNumber = AndroidDeviceUtils.getDeviceId(device);
	}
	
	@Override
	public IDevice getDevice() {
	    return device;
	}

    public void setDevice(IDevice device) {
        this.device = device;
    }

    @Override
    @SneakyThrows
    public String getSystemProperty(String key) {
        // Blocks until the property future completes; a null future yields null.
        Future<String> future = device.getSystemProperty(key);
        return future != null ? future.get() : null;
	}

    @Override
    public String getDeviceSerialNumber() {
        return device.getSerialNumber();
    }

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

    @Override
    @Deprecated
    public Map<String, String> getProperties() {
        return device.getProperties();
	}
	
	@Override
	public String getProperty(String key) {
		return device.getProperty(key);
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}

    @Override
    public boolean isEmulator() {
        return device.isEmulator();
    }

	@Override
	public boolean isOffline() {
		return device.isOffline();
	}

	@SneakyThrows
	@Override
	public SyncService getSyncService() {
		return device.getSyncService();
	}

	@SneakyThrows
	@Override
	public byte[] getScreenshot() {
		return device.getScreenshot().data;
	}

    @Override
    public String executeShell(String cmd, long timeoutMs) {
        // Output is buffered in memory until the command finishes or times out after timeoutMs
        // milliseconds.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            try (OutputStreamReceiver outputStreamReceiver = new OutputStreamReceiver(outputStream)) {
                device.executeShellCommand(cmd, outputStreamReceiver, timeoutMs, TimeUnit.MILLISECONDS);
                return new String(outputStream.toByteArray(), "UTF-8");
			}
		} catch (Exception e) {
            // Any failure, including a timeout, is reported as InternalException with the
            // "DEVICE_INTERACTION" category and the failing command in the message.
            throw new InternalException(
                    e, "device " + device.getSerialNumber() + " failed to executeShellCommand " + cmd,
                    "DEVICE_INTERACTION");
		}
	}

    @SneakyThrows
    @Override
    public void createForward(int port1, int port2) {
		device.createForward(port1, port2);
	}

	@SneakyThrows
	@Override
	public void removeForward(int port1, int port2) {
		// Removing a forward is skipped entirely when the device is not online.
		if (device.isOnline()) {
			device.removeForward(port1, port2);
		}
	}

    @SneakyThrows
    @Override
    public void pushFile(String local, String remote) {
		device.pushFile(local, remote);
	}

    @SneakyThrows
    @Override
    public void pullFile(String remote, String local) {
		device.pullFile(remote, local);
	}

	@Override
	public void restartAdb() {
		InputEventReceiver receiver;
		// The lock covers only the receiver swap, not the blocking shell call below, so
		// getBuildInfo can cancel the receiver while "getevent" is still running.
		synchronized (eventListenerLock) {
            eventListener = new InputEventReceiver(true);
            receiver = eventListener;
		}
		try {
            // A timeout of 0 places no limit on how long the command may go without output, so
            // this call holds the current thread until the receiver is cancelled or the stream
            // fails.
            device.executeShellCommand("getevent", receiver, 0);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getBuildInfo() {
		synchronized (eventListenerLock) {
			// Requires an earlier restartAdb call; otherwise eventListener is still null.
			// Cancelling stops the stream, and the text collected so far is returned.
			eventListener.setCancelled(true);
			return eventListener.getBuffer();
		}
	}

	@Override
	public boolean isARM() {
		// A missing ABI property counts as ARM. For example, "x86_64" gives false and "arm64-v8a"
		// gives true.
		String prop = getProperty(AndroidProp.CPU_ABI.get());
		return prop == null || !prop.contains("x86");
	}
	
	@SneakyThrows
	@Override
	public String executeAdbCommand(String fullApkPath, boolean reinstall, String... extraArgs) {
		String error = null;
		try {
			device.installPackage(fullApkPath, reinstall, extraArgs);
		} catch (InternalException e) {
			error = e.getMessage();
		}
		return error;
	}

    @SneakyThrows
    @Override
    public String uninstallPackage(String appName) {
		return device.uninstallPackage(appName);
	}

	@SneakyThrows
	@Override
	public void reboot(String string) {
		device.reboot(string);
	}

    @Override
    public Future<Integer> getBattery() {
		return device.getBattery();
	}

    @Override
    public String getLanguage() {
		return device.getLanguage();
	}

	@Override
	public String getName() {
		return device.getName();
	}
	
    @Override
    public String getAgentHost() {
		// Forwarded agent ports are always reached on the local loopback address.
		return "127.0.0.1";
	}
}
