/*
 * Declares the operations the rest of the program uses to work with one Android device. These
 * cover identity and properties, connection state, shell and adb commands, port forwarding, file
 * transfer, package removal, reboot and screenshots. It also exposes the underlying ddmlib IDevice
 * and SyncService, and getBattery hands back a Future whose value arrives later.
 */
package com.torlelin.device.android;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;

import java.util.Map;
import java.util.concurrent.Future;

public interface AndroidDevice {
    String getDeviceSerialNumber();
    String getSerialNumber();
    @Deprecated
    Map<String,String> getProperties();
    String getProperty(String property);
    String getSystemProperty(String property);
    boolean isOnline();
    boolean isEmulator();
    boolean isOffline();
    SyncService getSyncService();
    byte[] getScreenshot();
    String executeShell(String command, long timeout);
    void createForward(int localPort, int remotePort);
    void removeForward(int localPort, int remotePort);
    String executeAdbCommand(String command, boolean shouldWait, String... parameters);
    String uninstallPackage(String packageName);
    void reboot(String into) ;
    Future<Integer> getBattery();
    String getLanguage();
    String getName();
    IDevice getDevice();
    void pushFile(String source, String destination);
    void pullFile(String source, String destination);
    void restartAdb();
    String getBuildInfo();
    boolean isARM();
    String getAgentHost();
}
