/*
 * Reads an iOS device's syslog through IosUtils. Clearing does not erase anything on the device:
 * it reads the current log, finds its date, and caches that date under the device's serial number
 * in the LogFileWriter singleton.
 */
package com.torlelin.major.tom.pipeline;

import com.torlelin.device.LogFileWriter;
import com.torlelin.device.ios.IosUtils;
import com.torlelin.image.agent.InternalException;
import com.torlelin.major.tom.def.DevInfo;
import com.torlelin.major.tom.interfaces.DeviceLogService;

public class IosLogService implements DeviceLogService {

    private ContextHolder contextHolder;

    public IosLogService(ContextHolder contextHolder) {
        this.contextHolder = contextHolder;
    }

    @Override
    public void clearLog() {
        DevInfo deviceInfo = contextHolder.getDevicePipelineContext().getDeviceInfo();
        String sn = deviceInfo.getSerialNumber();
        try {
            // When the OS version number is above 10, the log is read with a timeout of 5000;
            // otherwise with 0.
            String log = IosUtils.toVersionNumber(deviceInfo.getDeviceOsVersion()) > 10 ? getLog(5000) : getLog(0);
            String logDate = LogFileWriter.getInstance().findLogDate(log);
            LogFileWriter.getInstance().cacheValue(sn, logDate);
        } catch (Exception e) {
            // Any failure in reading, date lookup or caching is wrapped as an InternalException
            // with code "INTERNAL_ERROR".
            throw new InternalException(e, "Could not clear device log", "INTERNAL_ERROR");
        }
    }

    @Override
    public String getLog() {
        return getLog(120000);
    }

    /**
     * Collects the syslog into a StringBuilder that readSyslog fills within the timeout.
     */
    private String getLog (long timeout) {
        StringBuilder sb = new StringBuilder();
        try {
            IosUtils.readSyslog(contextHolder.getDevicePipelineContext().getDeviceInfo().getSerialNumber(), timeout, sb);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted while waiting for log.", e);
        }

        return sb.toString();
    }
}
