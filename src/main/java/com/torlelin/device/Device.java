/*
 * Contract for a connected device, covering connection and state, reservation, screen and input,
 * audio, logs, properties, licensing and web content. Most methods are abstract. The defaults do
 * one of three things: answer the same for every device (hasAllFeatures true, isChrome false),
 * derive a result from other methods (alias matching from getDeviceInfo and getDevicePrefix, the
 * grab delay from getImageRate, the session from the serial number), or throw InternalException
 * for operations a device type must override. Two static helpers build a log file name from a
 * device's name, its type and the current time.
 */
package com.torlelin.device;

import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.DeviceController;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.image.xpath.ElementQuery;
import com.torlelin.imagestudio.ImageStudioListener;
import com.torlelin.imagestudio.logcat.LogBuffer;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.javascript.JavaScriptUtils;
import com.torlelin.mock.auth.MockAuthenticationResponse;
import com.torlelin.utils.ProgressReporter;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.commons.lang3.tuple.Pair;

public interface Device extends DeviceController {

    public AppInfo findPackageActivity(String pkgActivity, boolean search, String toFind);

    /**
     * Launches the application with the launch options ("relaunch", "instrumented", ...). Device
     * kinds that launch applications override this.
     */
    default void launchApplication(String app, ArgumentMap params) {
        // Fails with code USER_INPUT_ERROR and a null first argument unless the device type
        // overrides this method.
        throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
    }

    boolean isBusy();

    void startRecording();

    void stopRecording();

    Date getLastUsedDate();

    void handleAuthentication(MockAuthenticationResponse authResponse, int i);

    void reboot();

    WebElementMapper getImageProvider();

    String getSerialNumber();

    boolean captureArea(Rectangle rectangle, ElementQuery eq, boolean jpegFormat);

    boolean isLocked();

    void startAudioRecording(String name);

    void stopAudioPlay();

    String getRecordingPath();

    void setVolume(int level);

    boolean isAudioRecording();

    boolean isAudioPlaying();

    void startAudioPlay(String fileName);

    boolean updateStatus(Object connecting, boolean fromUi);

    /**
     * The default accepts any feature set without looking at it, so even an empty or null set
     * returns true.
     */
    default boolean hasAllFeatures(Set<DeviceTag> features) {
        return true;
    }

    @Override
    void registerCommandHandler(String command, ArgumentMap handler);

    DeviceCategory getSettings();

    boolean isOnline();

    void close();

    void open();

    void refresh();

    StepReporter getConnectionState();

    StepReporter getCapabilities();

    /**
     * Returns the device information.
     *
     * @return device information.
     */
    DeviceInfoImpl getDeviceInfo();

    DeviceWindow getDeviceWindow();

    void setState(DeviceStatus v);

    String getDevicePrefix();

    boolean hasPermission(String p);

    boolean requestPermission(String p);

    /**
     * The alias names this device: its display string, its serial or its name, with or without
     * the getDevicePrefix() value ("adb:", "ios_app:").
     */
    default boolean matchesAlias(String alias) {
        // A null alias matches nothing. It is rejected here because stripDevicePrefix calls
        // startsWith on it.
        if (alias == null) {
            return false;
        }
        DeviceInfoImpl info = getDeviceInfo();
        String id = stripDevicePrefix(alias);
        // The display string is compared exactly with the unstripped alias, the serial number with
        // the stripped alias ignoring case, and the name with the stripped alias exactly. E.g.
        // with prefix 'adb:', the alias 'adb:ABC12' matches the serial 'abc12'.
        return alias.equals(info.toString()) || id.equalsIgnoreCase(info.getSerialNumber()) || id.equals(info.getName());
    }

    /**
     * The device's name contains the alias (the prefix removed).
     */
    default boolean matchesAliasPartially(String alias) {
        String name = getDeviceInfo().getName();
        // A null alias or a null name gives false. An alias made only of the prefix strips to an
        // empty string, which every non-null name contains.
        return alias != null && name != null && name.contains(stripDevicePrefix(alias));
    }

    private String stripDevicePrefix(String alias) {
        String prefix = getDevicePrefix();
        // The prefix is removed only when the alias starts with it, and a null prefix leaves the
        // alias unchanged; e.g. prefix 'ios_app:' turns 'ios_app:Phone' into 'Phone'.
        return prefix != null && alias.startsWith(prefix) ? alias.substring(prefix.length()) : alias;
    }

    DeviceStatus getState();

    boolean isConnected();

    void disconnect();

    Object getControlObject();

    boolean isReady()
            throws Exception;

    boolean isEnabled();

    @Override
    boolean hasPackageActivity(String current, boolean b);

    @Override
    AppInfo getPackageActivityDetail(String current, boolean b);

    String getFullName();

    @Override
    DeviceType getDeviceType();

    @Override
    void resetLocation();

    @Override
    MockLocation getLocation();

    boolean isKeyboardOpen();

    InputDevice getLogWriter();

    boolean sendKey(KeyEvent keyEvent);

    Object tapAt(Point pt, ViewNode l);

    boolean isScreenOn();

    boolean isRotationLocked();

    boolean isLandscape();

    Object getColorAt(Point p);

    List<Object> listApps(boolean b, ProgressReporter progressReporter);

    int getDisplayRotation();

    void setTimeout(long timeout);

    long getTimeout();

    void setAudioSupported(boolean audioSupported);

    boolean isReserved();

    boolean tryReserve(boolean uiAction);

    void releaseReservation();

    boolean isDebugging();

    String getLog();

    String getDeviceProperty(String propName);

    boolean isOffline();

    void setKeyboardOpen(boolean keyboardOpen);

    @Override
    boolean isActive();

    void putProperty(String propName, String propValue);

    void clearState();

    boolean isSimulator();

    boolean isEmulator2();

    InetAddress getIpAddress();

    String getPlatformName();

    ViewNode captureScreenshot(long timestamp, long seed);

    JavaScriptUtils findElement(Object o, ViewNode rootNode, int parentElement);

    boolean isAvailable();

    boolean isRooted();

    LogBuffer getLogger();

    String getStringProperty(ProjectProperty p);

    boolean isConfigured();

    boolean isFavorite();

    int getIntProperty(ProjectProperty p);

    boolean writeWith(DeviceKey key);

    boolean appendWith(DeviceKey key);

    boolean replaceWith(DeviceKey key);

    void setConfig(StepReporter info);

    Pair<imagestudio.LicenseFeature, String> getLicenseInfo();

    void validateLicense();

    int getDisplayWidth();

    void addStudioListener(ImageStudioListener agentStudioClassic);

    Lock acquireStateLock();

    ViewNode getLastImage();

    /**
     * Whether the device shows a Chrome web context, whose web content is dumped through Chrome
     * rather than through the native web views. Devices without one answer false.
     */
    default boolean isChrome() {
        return false;
    }

    int getPort();

    int getDisplayHeight();

    int getDensity();

    int getSdkVersion();

    String getAppVersion(String name);

    String getManufacturer();

    String getInstrumentationVersion();

    String getBuildId();

    String getNotes();

    void setNotes(String notes);

    void setLabel(String alias);

    boolean reboot(long timeout);

    boolean uninstallApplication(String application, boolean keepData);

    void closeDeviceAction();

    void disposeDisplay();

    boolean isIdleAssertEnabled();

    boolean isIdleAssertEnabledAlt();

    boolean setBooleanFlag(String name, boolean b);

    String getMonitorLog();

    String stopMonitorAndExport();

    void assertReserved();

    void setWindowSize(int size);

    void setScreenRefresh(int x);

    void setScreenRefreshFlag(boolean var);

    void setImageRate(int x);

    int getImageRate();

    /**
     * A device's screen shows a step's result by its next capture, one image rate after the step.
     */
    @Override
    default long getScreenGrabDelay() {
        return getImageRate();
    }

    /** The automation session open on this device (see DeviceSessionRegistry), or null. */
    default Object getAutomationSession() {
        // The session is looked up by the serial number from getDeviceInfo(), so it follows
        // whatever serial the device info reports.
        return com.torlelin.imagestudio.DeviceSessionRegistry.getInstance().getSession(getDeviceInfo().getSerialNumber());
    }

    void setScreenQuality(int imageQuality);

    int getNoDumpValue();

    /** The device screen's area, against which dump nodes are marked on screen. */
    Rectangle getScreenBounds();

    boolean isAudioSupported();

    InputDevice getLogWriterDevice();

    static String getLogFileName(Device device) {
        // The device type is turned into text with String.valueOf, so a null type gives 'null'
        // rather than an exception.
        return buildLogFileName(device.getDeviceInfo().getName(), String.valueOf(device.getDeviceType()));
    }

    static String buildLogFileName(String deviceName, String deviceType) {
        // The pattern begins with an underscore, so the timestamp joins the name with '_'. Its
        // fields are separated by dashes and underscores, so the file name contains no colons.
        DateFormat dateFormat = new SimpleDateFormat("_yyyy-MM-dd_HH-mm-ss");
        Date date = new Date();

        // Removes every character that is not an ASCII letter or digit, e.g. 'Pixel 7 (A)' becomes
        // 'Pixel7A'.
        deviceName = deviceName.replaceAll("[^a-zA-Z0-9]", "");
        deviceName = deviceName.replaceAll("\\s+", "_");
        // E.g. the type string 'ANDROID' and the name 'Pixel7A' give 'ANDROID_Pixel7A', then the
        // timestamp and '.log' are appended.
        String fileName = deviceType + "_" + deviceName;

        fileName += dateFormat.format(date) + ".log";
        return fileName;
    }

    /**
     * Presses the device's back key; throws InternalException with code USER_INPUT_ERROR unless a
     * device type overrides it.
     */
    default void pressBack() {
        throw new InternalException(null, "This option is not supported on this device", InternalException.USER_INPUT_ERROR);
    }

    default void activateVoiceAssistance(String assistantType) {
        // Fails with the code 'OPERATION_FAILURE' unless a device type overrides this method.
        throw new InternalException(null, "activateVoiceAssistance is not supported for this device.",
                "OPERATION_FAILURE");
    }
}
