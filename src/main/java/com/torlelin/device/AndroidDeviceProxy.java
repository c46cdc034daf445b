/*
 * Presents a remote Android device as an AndroidDevice by forwarding each call, with the stored
 * serial number, to an agent service client built once from the host, port and secure flag. Most
 * methods return the service result unchanged. File transfer is the exception: it also talks to
 * the same host and port directly, uploading before a push and downloading over HTTP or HTTPS
 * after the host has prepared a pulled file. All fields are final, so an instance keeps one target
 * device for its whole life.
 */
package com.torlelin.device;

import com.android.ddmlib.IDevice;
import com.android.ddmlib.SyncService;
import com.torlelin.image.agent.InternalException;
import com.torlelin.cloudagent.api.AgentManagementClientFactory;
import com.torlelin.cloudagent.api.AndroidDevicesService;
import com.torlelin.cloudagent.api.UploadFileLogic;
import com.torlelin.device.android.AndroidDevice;
import com.torlelin.logging.LoggerFactory;
import com.torlelin.utils.FileDownloader;

import java.io.File;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;

public class AndroidDeviceProxy implements AndroidDevice {

    private final String serialNumber;
    private final String host;
    private final int port;
    private final AndroidDevicesService androidService;
    private final boolean secure;

    public static Logger _log = LoggerFactory.getLogger(AndroidDeviceProxy.class);

    /**
     * The service client is created here with a timeout value of 60000 and is shared by every
     * forwarded call. The host, port and secure flag are also kept because file transfers open
     * their own connections.
     */
    public AndroidDeviceProxy(final String host, final int port, final boolean secure, final String serialNumber) {
        this.serialNumber = serialNumber;
        this.host = host;
        this.port = port;
        this.secure = secure;
        this.androidService = AgentManagementClientFactory.createAndroidService(host, port, 60000, secure);
    }


    /**
     * Both serial accessors return the same constructor value.
     */
    @Override
    public String getDeviceSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Neither the ddmlib sync service nor the raw IDevice is available through the proxy; both
     * accessors always throw RuntimeException, so callers go through pushFile, pullFile and the
     * other forwarded methods instead.
     */
    @Override
    public SyncService getSyncService() {
        throw new RuntimeException("*****Do not use");
    }

    @Override
    public IDevice getDevice() {
        throw new RuntimeException("*****Do not use");
    }

    @Override
    public String getProperty(final String name) {
        return androidService.getDeviceProperty(serialNumber, name);
    }

    @Override
    @Deprecated
    public Map<String, String> getProperties() {
        return androidService.getProperties(serialNumber);
    }

    @Override
    public boolean isOnline() {
        return androidService.isOnline(serialNumber);
    }

    @Override
    public boolean isEmulator() {
        return androidService.isEmulator(serialNumber);
    }

    @Override
    public boolean isOffline() {
        return androidService.isOffline(serialNumber);
    }

    @Override
    public String executeShell(final String command, final long timeOutInMillis) {
        return androidService.executeShellCommand(serialNumber, command, timeOutInMillis);
    }

    @Override
    public byte[] takeScreenshot() {
        return androidService.getDeviceScreenshot(serialNumber);
    }

    @Override
    public void createForward(final int local, final int remote) {
        androidService.createForward(serialNumber, local, remote);
    }

    @Override
    public void removeForward(final int local, final int remote) {
        androidService.removeForward(serialNumber, local, remote);
    }


    @Override
    public void pushFile(final String local, final String remote) {
        // Two steps in order: the local file is first uploaded to the host with a timeout value of
        // 300000, and the value returned by upload is then handed to the service so the host can
        // push it to the remote device path.
        UploadFileLogic uploadFileLogic = new UploadFileLogic(new File(local), host, port, 300000L, secure);
        androidService.pushFile(serialNumber, uploadFileLogic.upload(), remote);
    }

    @Override
    public void pullFile(final String remote, final String local) {
        String fileUrl = null;
        try {
            // The host first copies the device file to its own side and returns a name, which
            // becomes the fileName query of the download address. The scheme is http when secure
            // is false and https otherwise, followed by host, port and the fixed download path.
            String passedFileName = androidService.pullFilePathToDHM(serialNumber, remote);

            //receive file
            fileUrl = (secure ? "https://" : "http://") + host + ":" + port + "/remoting/downloadAndroidFile?fileName=" + passedFileName;
            FileDownloader.download(new URL(fileUrl), local);
        } catch (Exception e) {
            // Failures are logged and rethrown; fileUrl is still null in the message if the
            // host step failed.
            _log.error("Cannot download Android file from device host machine: " + fileUrl, e);
            throw new RuntimeException("Cannot download Android file from device host machine: " + fileUrl, e);
        }
    }

    @Override
    public void startCollectingEvents() {
        androidService.startCollectingDeviceEvents(serialNumber);
    }

    @Override
    public String getCollectedEvents() {
        return androidService.getCollectedDeviceEvents(serialNumber);
    }

    /**
     * Reports failure by return value rather than by exception: null means the service call
     * finished, and an InternalException from the service becomes its message. Any other exception
     * still propagates to the caller.
     */
    @Override
    public String installPackage(final String packageName, final boolean reinstall, final String... args) {
        String retMsg = null;
        try {
            androidService.installPackage(serialNumber, packageName, reinstall, args);
        } catch (InternalException e) {
            retMsg = e.getMessage();
        }
        return retMsg;
    }

    @Override
    public String uninstallPackage(final String packageName) {
        return androidService.uninstallPackage(serialNumber, packageName);
    }

    @Override
    public void reboot(String into) {
        androidService.rebootDevice(serialNumber, into);
    }

}
