/*
 * Reads and clears an Android device's logcat through adb. It finds the device serial number
 * through the ContextHolder on first use and reuses that shell runner afterwards.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.android.AdbShellRunner;
import com.torlelin.device.android.ShellService;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.major.tom.interfaces.DeviceLogService;

public class AndroidLogService implements DeviceLogService {

    private ContextHolder contextHolder;
    private AdbShellRunner shell;

    public AndroidLogService(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public void clearLog() {
        // "logcat -c" clears the device's log buffer.
        getShellService().adbShellWithDefaultTimeout(ADBCommand.LOGCAT, new String[]{"-c"});
    }

    @Override
    public String getLog() {
        // "-d" dumps the buffer and returns instead of streaming, and "-v time" adds a timestamp
        // to each line.
        return getShellService().adbShell(0, ADBCommand.LOGCAT, new String[]{"-d", "-v", "time"});
    }

    /**
     * The runner is bound to the serial number read on first call, so a later change of context
     * does not change the target device.
     */
    private ShellService getShellService() {
        if (shell == null) {
            synchronized (this) {
                shell = AdbShellRunner.forSerial(
                        contextHolder.getDevicePipelineContext().getDeviceInfo().getSerialNumber());
            }
        }
        return shell;
    }
}
