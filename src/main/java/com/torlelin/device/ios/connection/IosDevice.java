/*
 * Declares what an iOS device connection offers the rest of the program: touches, swipes, pinches,
 * typing, dumps, app launch and kill, alert handling and device queries. Implementations must
 * supply the abstract members. Most default methods throw InternalException, usually with
 * OPERATION_FAILURE, so a device supports such a feature only by overriding it. A few defaults do
 * real work: model-based scale lookup, point conversion through getScaleFactor, touchAt forwarding
 * to touch, isDumpSupported answering false, and release doing nothing.
 */
package com.torlelin.device.ios.connection;

import com.torlelin.device.android.UiAutomatorDeviceProp;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IosDevice {
    /**
     * Interface fields are implicitly public static final, so this one logger is shared by every
     * implementation.
     */
    Logger log = LoggerFactory.getLogger(IosDevice.class);

    /**
     * Returns 0.5 for "iPhone 6", "iPhone 6s" and "iPad Pro" (compared ignoring case) and for
     * identifiers starting with iphone7,2 or iphone8,1 after lowercasing. For example, "iPhone8,1"
     * lowercases to a match. Any other model, or null, gives 1.
     */
    default double getDeviceScale(String model) {
        double xyScale = 1;
        if (model != null && (model.equalsIgnoreCase("iPhone 6") || model.equalsIgnoreCase("iPhone 6s")
                || model.toLowerCase().startsWith("iphone7,2") || model.toLowerCase().startsWith("iphone8,1") ||
                model.equalsIgnoreCase("iPad Pro"))) {
            xyScale = 0.5d;
        }
        return xyScale;
    }

    /**
     * Multiplier that convert applies to both x and y.
     */
    double getScaleFactor();

    String getDeviceSerialNumber();

    boolean isAlive();

    String getDeviceUdid();

    void close();

    void touch(int x, int y, boolean down);

    /**
     * The default ignores width, height and orientation and just forwards to touch;
     * implementations that need screen geometry must override it.
     */
    default void touchAt(int x, int y, boolean down, int width, int height, int orientation) {
        touch(x, y, down);
    }

    void type(String s);

    /**
     * Like most defaults here, this throws InternalException unless an implementation overrides
     * it, so callers of optional features must be ready for that exception.
     */
    default void clearTextAt(Point point) {
        throw new InternalException(null, "clearText not implemented.", "OPERATION_FAILURE");
    }

    default String getKeyboardState() {
        throw new InternalException(null, "getKeyboardState not implemented.", "OPERATION_FAILURE");
    }

    default void closeKeyboard() {
        throw new InternalException(null, "closeKeyboard not implemented.", "OPERATION_FAILURE");
    }

    default void toggleKeyboardConnection() {
        throw new InternalException(null, "toggle keyboard connection not implemented.", "OPERATION_FAILURE");
    }

    default void clearSafariCache() {
        throw new InternalException(null, "clear safaru cach not implemented.", "OPERATION_FAILURE");
    }

    void swipe(int sx, int sy, int ex, int ey, long time, boolean resign, int touchType);

    void longPress(int x, int y, long time);

    void setFlag(boolean allowMultiTouch);

    String getStatus(boolean hasKeyboard);

    default String runScript(String commandOptScript) {
        throw new InternalException(null, "runScript is not implemented.", "OPERATION_FAILURE");
    }

    void resetConnection();

    void reset();

    /**
     * Unlike most unsupported defaults, this one reports INTERNAL_ERROR rather than
     * OPERATION_FAILURE.
     */
    default boolean ping() {
        throw new InternalException(null, "Ping is not implemented.", "INTERNAL_ERROR");
    }

    /**
     * The default points callers to pinch, which every implementation must provide.
     */
    default void pinchLegacy(boolean pinchIn, Point p1, Point p2, long duration, boolean slerp) {
        throw new InternalException(null, "should use pinch(Point,Point,Point,Point,long)", "INTERNAL_ERROR");
    }

    void pinch(Point startPoint1, Point endPoint1, Point startPoint2, Point endPoint2, long duration);

    default void setLocation(String latitude, String longitude) {
        throw new InternalException(null, "setLocation is not implemented.", "OPERATION_FAILURE");
    }

    default void shake() {
        throw new InternalException(null, "shake is not implemented.", "OPERATION_FAILURE");
    }

    String dump(DumpOptions options);

    default String operate(String command, int containerHandle, int type, int timeout, int options, String ref, String nodeArguments) {
        throw new InternalException(null, "operate not implemented.", "OPERATION_FAILURE");
    }

    default boolean checkPortOnDevice(int port) {
        throw new InternalException(null, "checkPortOnDevice not implemented.", "OPERATION_FAILURE");
    }

    void runApp(String bundleIdentifier, int touch, int waitDelay, int returnAppDumpType, int timeout, String argumentMap, String environmentMap, boolean restart, boolean wait, DumpOptions options);

    String[] findElements(String command, int containerHandle, int type, int timeout, int options, int index, DumpOptions dumpOptions);

    String getDeviceName();

    String getDeviceModel();

    String executeCommand(Map<String, Object> cmd);

    default void performGesture(String type, int count) {
        throw new InternalException(null, "Perform gesture not implemented.", "OPERATION_FAILURE");
    }

    default void moveWheel(String command, int containerHandle, int type, int timeout, int returnAppDumpType, String direction, int offSet, String nodeArguments, DumpOptions options) {
        throw new InternalException(null, "Moving wheel is not implemented.", "OPERATION_FAILURE");
    }

    default String getDeviceTime() {
        throw new InternalException(null, "getDeviceTime not implemented.", "OPERATION_FAILURE");
    }

    /**
     * Takes a Map<String, Object> rule set, the same type as AlertRules.acceptAlertsRules and
     * dismissAlertsRules.
     */
    default void handleAllAlerts(Map<String, Object> alertsRules) {
        throw new InternalException(null, "handleAllAlerts not implemented.", "OPERATION_FAILURE");
    }

    default boolean didHandleAllAlerts(Map<String, Object> alertsRules, DumpOptions dumpOptions) {
        throw new InternalException(null, "didHandleAllAlerts not implemented.", "OPERATION_FAILURE");
    }

    default String getVersion() {
        throw new InternalException(null, "getVersion not implemented.", "OPERATION_FAILURE");
    }

    default String getFrontMostAppDisplayName() {
        throw new InternalException(null, "getFrontMostAppDisplayName not implemented.", "OPERATION_FAILURE");
    }

    default void setImageScaleFactor(int imageScaleFactor) {
        throw new InternalException(null, "setImageScaleFactor not implemented.", "OPERATION_FAILURE");
    }

    default void launch(String bundleId, long timeout, ArgumentMap arguments) {
        throw new InternalException(null, "launch not implemented.", "OPERATION_FAILURE");
    }

    default void setQuality(int quality) {
        throw new InternalException(null, "setQuality not implemented.", "OPERATION_FAILURE");
    }

    default void setImageRate(long imageRate) {
        throw new InternalException(null, "setImageRate not implemented.", "OPERATION_FAILURE");
    }

    default void clickVolume(boolean increase) {
        throw new InternalException(null, "clickVolume not implemented.", "OPERATION_FAILURE");
    }

    default void clickVolumeDown() {
        throw new InternalException(null, "clickVolume not implemented.", "OPERATION_FAILURE");
    }

    default Dimension getScreenSize() {
        throw new InternalException(null, "clickPower not implemented.", "OPERATION_FAILURE");
    }

    /**
     * The only default with an empty body, so release can be called on any implementation,
     * including those with nothing to free.
     */
    default void release() {

    }

    default String restartPlatform() {
        throw new InternalException(null, "restartPaltiel not implemented.", "OPERATION_FAILURE");
    }

    /**
     * Multiplies each coordinate by getScaleFactor and truncates toward zero through intValue. For
     * example, with a factor of 0.5, (101, 51) becomes (50, 25). getScaleFactor is called twice
     * per point.
     */
    default Point convert(Point point) {
        return new Point(new Double(point.getX() * getScaleFactor()).intValue(), new Double(point.getY() * getScaleFactor()).intValue());
    }

    default Point convertCoordinates(int x, int y) {
        return convert(new Point(x, y));
    }

    default void setAlertsHandlingRules(Map<String, Object> alert_rules) {
        throw new InternalException(null, "setAlertsHandlingRules not implemented.", "OPERATION_FAILURE");
    }

    default void setDumpParameters(String parameters) {
        throw new InternalException(null, "setDumpParameters not implemented.", "OPERATION_FAILURE");
    }

    /**
     * Unlike the other unsupported defaults, this one and the location defaults below state a
     * minimum iOS version in their message.
     */
    default void activateVoiceAssistance(String text) {
        throw new InternalException(null, "Only available in iOS 11.0 or higher.", "OPERATION_FAILURE");
    }

    default void killApp(String bundleIdentifier) {
        throw new InternalException(null, "killApp is not implemented.", "OPERATION_FAILURE");
    }

    default String getLocation() {
        throw new InternalException(null, "Only available in iOS 9.0 or higher.", "OPERATION_FAILURE");
    }

    /**
     * Answers false instead of throwing, so callers can check before calling dump without catching
     * an exception.
     */
    default boolean isDumpSupported() {
        return false;
    }

    default void clearLocation() {
        throw new InternalException(null, "Only available in iOS 9.0 or higher.", "OPERATION_FAILURE");
    }

    default String getManufacturer() {
        throw new InternalException(null, "getManufacturer not implemented.", "OPERATION_FAILURE");
    }

    default void startRecording() {
        throw new InternalException(null, "startRecording not implemented.", "OPERATION_FAILURE");
    }

    /**
     * Properties are keyed by the same UiAutomatorDeviceProp type that the Android device package
     * uses.
     */
    Map<UiAutomatorDeviceProp, String> getDeviceProperties();
}
