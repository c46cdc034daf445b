/*
 * Gives a device of unknown type a complete but inert implementation of BaseDevice, so it can be
 * handled like any other device. The constructor builds deviceInfo from the udid alone and then
 * hands control to the base class through initialize(). Apart from deviceInfo no state is kept, so
 * no call order applies after construction. getScreen and getAgentInfo reuse createScreen and
 * getInjectorAgent, so each pair gives the same null answer.
 */
package com.torlelin.device;

import com.torlelin.device.screen.DeviceScreen;
import com.torlelin.device.screen.Screen;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.OperationResult;
import com.torlelin.image.CachedChunk;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.agent.BaseInputHandler;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.InputListener;
import com.torlelin.image.agent.InternalException;
import com.torlelin.licenseutil.LicenseType;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebElement;

/**
 * Device for a udid of unknown type. Queries answer false, 0 or null, and actions do nothing. The
 * hardware-key, key-typing, open and WiFi-address methods throw InternalException instead, so
 * callers must handle both nulls and exceptions.
 */
public class UnsupportedDevice extends BaseDevice {

    /**
     * The udid is used as given, with no null or format check, and it becomes both identifiers of
     * the device.
     */
    public UnsupportedDevice(String udid) {
        // The no-argument base constructor runs first, before deviceInfo exists, so base setup
        // that needs device details can only happen later in initialize().
        super();
        // The udid fills both identifier slots, with type UNKNOWN. deviceInfo is assigned before
        // initialize() is called.
        this.deviceInfo = new DeviceInfoImpl(udid, udid, DeviceType.UNKNOWN);
        initialize();
    }

    /**
     * Every feature query answers false, whatever the name.
     */
    @Override
    public boolean isFeatureSupported(String str) {
        return false;
    }

    /**
     * Returns at once, without waiting for timeOut and without any sign of failure, so a caller
     * cannot tell that nothing was clicked.
     */
    @Override
    public void clickElement(String iosFieldName, String androidFieldName, int index, boolean netty, int matches,
                  int timeOut) {

    }

    /**
     * Like clickElement, this ignores the cache flag and the timeout and reports no failure.
     */
    @Override
    public void touchElement(String iosFieldName, int accessibilityId, int index, int sameIndex,
                  int sameAccessibilityId, boolean cache, int timeOut) {

    }

    /**
     * No gesture is sent, and the duration is not waited out, so the call ends at once.
     */
    @Override
    public void drag(int startX, int startY, int endX, int endY, int fingerID, long duration) {

    }

    @Override
    public Rectangle getElementBounds(String iosFieldName, int androidFieldName) {
        // Null rather than an empty rectangle, so code that reads coordinates from the result must
        // check for null first.
        return null;
    }

    @Override
    public int getRotation() {
        // Every call reports 0 here, so callers always see the same fixed orientation value.
        return 0;
    }

    @Override
    public void swipeElement(String iosFieldName, int androidFieldName, int i, int j, int matches) {

    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @Override
    public ArrayList<String> getApplicationList() {
        return null;
    }

    @Override
    public void sendText(String str, int i) {

    }

    @Override
    public String executeCommand(String str, String str2) {
        // No command runs, so a null result is all that separates this from a command with empty
        // output.
        return null;
    }

    @Override
    public boolean isLocked() {
        // Code that unlocks only locked devices will always skip this device.
        return false;
    }

    @Override
    public boolean setFontSize(long deviceFontSize) {
        // False reports that the font size was not applied, whatever value is passed.
        return false;
    }

    @Override
    public com.torlelin.imagestudio.model.Platform getPlatform() {
        // No Platform is known, so code that branches on the platform must handle null.
        return null;
    }

   @Override
   public ViewNode getDump() {
       return null;
   }

   @Override
   public AppInfo getApplicationInfo(String packageID, boolean b) {
       // Both overloads of getApplicationInfo answer null, whatever the package or flags.
       return null;
   }

    @Override
    public AppInfo getApplicationInfo(String packageID, boolean b, long l) {
        return null;
    }

    /**
     * The chunk is dropped, and this method neither calls nor notifies the given controller.
     */
    @Override
    public void sendChunk(String s, Controller clientController, CachedChunk cachedChunk) {

    }

    @Override
    public String getDeviceModel() {
        return null;
    }

    @Override
    public String getApplicationProperty(String packageID, String str2) {
        return null;
    }

    @Override
    public String runApplicationCommand(String packageID, String str2) {
        return null;
    }

    /**
     * Never reports as connected.
     */
    @Override
    public boolean isConnected() {
        return false;
    }

    /**
     * Returns DeviceType.UNKNOWN, matching the type held in deviceInfo.
     */
    @Override
    public DeviceType getDeviceType() {
        return DeviceType.UNKNOWN;
    }

    @Override
    public boolean applicationClose(String settingname) {
        // False here means no application was closed.
        return false;
    }

    @Override
    public boolean waitForElement(String str, String str2, int i) {
        // Returns false at once instead of after waiting i, so a caller's timeout never passes.
        return false;
    }

    @Override
    public String getElementText(String str, int accessibilityId, String str2, long deviceVolume) {
        return null;
    }

    @Override
    public boolean waitForApplication(String str, long androidFieldName) {
        // As with waitForElement, the answer comes at once, not after androidFieldName has
        // elapsed.
        return false;
    }

   @Override
   public String getWebElementText(WebElement element, int dir, String direction, long distance) {
	   return null;
   }

    @Override
    public WebElement findWebElement(String strUp, int startX, String startY) {
        return null;
    }

    @Override
    public void closeKeyboard() {

    }

    @Override
    public String waitForSms(long androidFieldName) {
        // Returns null at once, without waiting for an SMS to arrive.
        return null;
    }

    @Override
    public String[] readSms(long androidFieldName) {
        // Null, not an empty array, so callers must check before reading its length.
        return null;
    }

    @Override
    public void clearAllSms() {

    }

    /**
     * Never reports as ready.
     */
    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String getOsVersion() {
        return null;
    }

    @Override
    public String getSystemProperty(String name) {
        return null;
    }

    @Override
    public String getApplicationSetting(String packageID, String str2) {
        return null;
    }

    @Override
    public String getManufacturer() {
        return null;
    }

    /**
     * No operation runs; callers receive null instead of an OperationResult.
     */
    @Override
    public OperationResult runOperation(ViewNode dump, ElementOperation operation, String... arguments) {
        return null;
    }

    @Override
    public boolean pinch(boolean insetPadding, int dir, int dir2, int stringA, boolean stringB) {
        // False reports that no pinch was done.
        return false;
    }

    public DeviceScreen createScreen(boolean cache) {
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        // No size is known, so layout code that reads width or height must check for null.
        return null;
    }

    @Override
    public boolean applySetting(Object str, boolean b) {
        return false;
    }

    @Override
    public String getDeviceState() {
        return null;
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public boolean isEmulator() {
        return false;
    }

    /**
     * Does no setup, so a device built this way stays in whatever state initialize() left it.
     */
    @Override
    public void initDevice() {

    }

    @Override
    public void click(int i, int x) {

    }

    @Override
    public void longClick(int x, int y) {

    }

    /**
     * Unlike the input methods further down, reboot does not throw, so a caller sees success even
     * though nothing restarted.
     */
    @Override
    public void reboot() {

    }

    @Override
    public boolean isScreenOn() {
        return false;
    }

    @Override
    public boolean isKeyboardVisible() {
        return false;
    }

    @Override
    public String getCurrentApplication() {
        return null;
    }

    @Override
    public String getLog() {
        return null;
    }

    @Override
    public boolean isApplicationInstalled(String axis) {
        return false;
    }

    @Override
    public BaseInputHandler getInjectorAgent() {
        // This null is also what getAgentInfo returns.
        return null;
    }

    /**
     * No license status is available; callers receive null rather than a pair.
     */
    @Override
    public Pair<LicenseType, String> getLicenseStatus() {
        return null;
    }

    @Override
    public List<WebElement> getWebElements() {
        return null;
    }

    @Override
    public OperationResult performWebAction(String str, int iosFieldName, int index, WebElement str2) {
        return null;
    }

    @Override
    public boolean waitForIdle(long stringName) {
        // Answers false at once, without waiting out stringName.
        return false;
    }

    @Override
    public boolean isInstrumented() {
        return false;
    }

    @Override
    public ViewNode getNonInstrumentedDump() {
        return null;
    }

    @Override
    public void resetState() {

    }

    @Override
    public WebElement findWebElement(String directions, int fingerID, String extra_path, ViewNode queries) {
        // This overload of findWebElement, which takes a dump, also answers null.
        return null;
    }

    /**
     * Throws with OPERATION_FAILURE, whereas the unsupported-input methods below use
     * INTERNAL_ERROR.
     */
    @Override
    public InetAddress getWifiAddress() {
        throw new InternalException(null, "Cannot retrieve the local WiFi address for this device",
                InternalException.OPERATION_FAILURE);
    }

    /**
     * The message names the requested button, so the failing key shows in logs.
     */
    @Override
    public boolean pressButton(HardwareKey button) {
        // The button is joined into the text through string concatenation, so a null button shows
        // as "null" in the message.
        throw new InternalException(null, "Button Click is not supported for button: " + button,
                InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean multiPressButton(HardwareKey x) {
        throw new InternalException(null, "Button Multi Click is not supported for this type of device",
                InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean longPressButton(HardwareKey x) {
        throw new InternalException(null, "Button Long Press is not supported for this type of device",
                InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean typeKey(KeyEvent value) {
        throw new InternalException(null, "Key Type is not supported for this type of device",
                InternalException.INTERNAL_ERROR);
    }

    @Override
    public boolean open() {
        throw new InternalException(null, "Open is not supported for this type of device",
                InternalException.INTERNAL_ERROR);
    }

    /**
     * Delegates to createScreen, so the result is always null.
     */
    @Override
    public Screen getScreen(boolean shpinx) {
        // shpinx is passed to createScreen as its cache flag, which that method ignores.
        return createScreen(shpinx);
    }

    /**
     * Delegates to getInjectorAgent, so the result is always null.
     */
    @Override
    public InputListener getAgentInfo() {
        return getInjectorAgent();
    }

}
