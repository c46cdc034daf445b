/*
 * A device of type DUMMY whose operations do nothing. The constructor fills deviceInfo using the
 * serial for both of its first two arguments, then registers the video listener inherited from
 * AbstractDevice. Queries return false, null or Originator.UNKNOWN. Network, key and readiness
 * calls throw InternalException instead. getScreen and getLogWriter delegate to members that
 * return null.
 */
package com.torlelin.device;

import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.OperationResult;
import com.torlelin.image.IdentifiedElement;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.agent.InternalException;
import com.torlelin.imagestudio.model.Originator;
import imagestudio.LicenseFeature;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebElement;

public class DummyDevice extends AbstractDevice {

	/**
	 * deviceInfo must be assigned before registerVideoListener runs, in case the listener setup
	 * reads it.
	 */
	public DummyDevice(String serialNumber) {
		super();
		deviceInfo = new DeviceInfoImpl(serialNumber, serialNumber, DeviceType.DUMMY);
		registerVideoListener();

	}

	@Override
	public boolean isZonePresent(String zoneName) {
		return false;
	}

	@Override
	public void flickElement(String direction, String zoneName, int millis, boolean doubledTap, int xOffset, int yOffset) {
	}

	@Override
	public void clickElement(String gesture, int param1, int param2, int param3, int param4, boolean holdOver, int distance) {
	}

	@Override
	public void drag(int startX, int startY, int endX, int endY, int duration, long delayStart) {

	}

	/**
	 * Returns null at once instead of waiting out the timeout, so callers must treat null as "not
	 * found".
	 */
	@Override
	public Rectangle waitForZone(String elementUnderTest, int timeout) {
		return null;
	}

	@Override
	public void setZoneRectangle(String direction, int startX, int startY, int endX, int endY) {

	}

	/**
	 * Returns null rather than an empty list, so callers that iterate must check for null first.
	 */
	@Override
	public ArrayList<String> listZoneNames() {
		return null;
	}

	@Override
	public void selectElement(String serialNumber, int volumeValue) {

	}

	@Override
	public boolean accept(String serialNumber) {
		return false;
	}

	@Override
	public void openDeviceSession() {

	}

	/**
	 * Reports a failed boot immediately, whatever timeout is given.
	 */
	@Override
	public boolean waitForBoot(long timeoutMillis) {
		return false;
	}

	@Override
	public Originator getOriginator() {
		return Originator.UNKNOWN;
	}

	@Override
	public ViewNode getDump(CodeLoc dumpOptions, String... dumpOptions2) {
		return null;
	}

	@Override
	public AppInfo getPackageActivityDetail(String bundleIdentifier, boolean v5sigFile) {
		return null;
	}

	@Override
	public AppInfo findPackageActivity(String bundleIdentifier, boolean v5sigFile, String regExp) {
		return null;
	}

	@Override
	public void resetWebSession() {

	}

	@Override
	public void setSearchResult(String settingName, IdentifiedElement setValue) {

	}

	@Override
	public String getCurrentUrl() {
		return null;
	}

	@Override
	public String openUrl(String deviceSerial, String propertyName) {
		return null;
	}

	@Override
	public String getElementProperty(String serialNumber, String propertyName) {
		return null;
	}

	@Override
	public boolean isRotationLocked() {
		return false;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.DUMMY;
	}

	@Override
	public boolean applicationClose(String bundleIdentifier) {
		return false;
	}

	@Override
	public boolean launchApplication(String networkPath, String mode, int millis) {
		return false;
	}

	@Override
	public String getElementText(String text, int timeout, String pattern, long index) {
		return null;
	}

	@Override
	public boolean waitForElement(String requestedMessage, long activityTimeout) {
		return false;
	}

	@Override
	public String getElementText(WebElement text, int timeout, String requestedMessage, long activityTimeout) {
		return null;
	}

	@Override
	public WebElement findWebView(String elementSelector, int text, String messageType) {
		return null;
	}

	@Override
	public void dismissKeyboard() {

	}

	@Override
	public String getDeviceLog(long identifier) {
		return null;
	}

	@Override
	public String[] getDeviceLogLines(long requestData) {
		return null;
	}

	@Override
	public void clearAllSms() {

	}

	@Override
	public String getAppVersion(String bundleId) {
		return null;
	}

	@Override
	public String setDeviceProperty(String settingType, String settingName) {
		return null;
	}

	/**
	 * Returns null even though deviceInfo holds the serial passed to the constructor.
	 */
	@Override
	public String getDeviceId() {
		return null;
	}

	@Override
	public OperationResult performAction(ViewNode textNode, ElementOperation actionType, String... extraCommands) {
		return null;
	}

	@Override
	public boolean pinch(boolean shouldZoomIn, int startX, int startY, int distance, boolean ummitWithDelay) {
		return false;
	}

	/**
	 * This is not an override. getScreen routes through it, so any screen this device returns
	 * comes from here, and currently that is null.
	 */
	public DeviceScreen createScreen(boolean forceStartWithoutDictionary) {
		return null;
	}

	@Override
	public Dimension getScreenDimension() {
		return null;
	}

	@Override
	public boolean updateStatus(Object status, boolean unregisterTmClient) {
		return false;
	}

	@Override
	public String getPlatformName() {
		return null;
	}

	@Override
	public boolean isConfigured() {
		return false;
	}

	@Override
	public boolean isRooted() {
		return false;
	}

	@Override
	public Date getLastUsedDate() {
		return null;
	}

	@Override
	public void reboot() {

	}

	@Override
	public void sendTouchDown(int startX, int startY) {

	}

	@Override
	public void sendTouchMove(int x, int y) {

	}

	@Override
	public boolean isLandscape() {
		return false;
	}

	/**
	 * Both this and isLocal return false, so the device counts as neither cloud nor local.
	 */
	@Override
	public boolean isCloudDevice() {
		return false;
	}

	@Override
	public boolean isLocal() {
		return false;
	}

	@Override
	public String getDevicePrefix() {
		return null;
	}

	@Override
	public String getLog() {
		return null;
	}

	@Override
	public BaseDevice getAgent() {
		return null;
	}

	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return null;
	}

	@Override
	public List<WebElement> getWebViews() {
		return null;
	}

	@Override
	public OperationResult performWebAction(String resultText, int timeout, int num, WebElement viewNodeSearch) {
		return null;
	}

	@Override
	public boolean waitForIdle(long activityTimeout) {
		return false;
	}

	/**
	 * Returns false without throwing, unlike isReady below.
	 */
	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public ViewNode getLastImage() {
		return null;
	}

	@Override
	public void releaseReservation() {

	}

	@Override
	public WebElement findWebView(String text, int timeout, String requestedText, ViewNode parent) {
		return null;
	}

	/**
	 * This is the only throwing method here that uses code OPERATION_FAILURE; the key methods and
	 * isReady use INTERNAL_ERROR.
	 */
	@Override
	public InetAddress getIpAddress() {
		throw new InternalException(null, "Cannot retrieve the local WiFi address for this device", "OPERATION_FAILURE");
	}


	/**
	 * The message includes the key passed in, while the other key methods use a fixed message.
	 */
	@Override
	public boolean writeWith(DeviceKey keyEvent) {
		throw new InternalException(null, "Button Click is not supported for button: " + keyEvent,
				"INTERNAL_ERROR");
	}


	@Override
	public boolean appendWith(DeviceKey keyEvent) {

		throw new InternalException(null, "Button Multi Click is not supported for this type of device",
				"INTERNAL_ERROR");
	}

	@Override
	public boolean replaceWith(DeviceKey keyEvent) {
		throw new InternalException(null, "Button Long Press is not supported for this type of device",
				"INTERNAL_ERROR");
	}

	@Override
	public boolean sendKey(KeyEvent keyEvent) {
		throw new InternalException(null, "Key Type is not supported for this type of device", "INTERNAL_ERROR");
	}

	@Override
	public boolean isReady() {
		// Throws instead of returning false, while isActive returns false. Readiness probes must
		// catch the exception or use isActive.
		throw new InternalException(null, "Open is not supported for this type of device", "INTERNAL_ERROR");
	}

	@Override
	public Screen getScreen(boolean forceStartWithoutDictionary) {
		return createScreen(forceStartWithoutDictionary);
	}

	/**
	 * Delegates to getAgent, which returns null, so there is no log writer.
	 */
	@Override
	public InputDevice getLogWriter() {
		return getAgent();
	}

	/**
	 * Opening succeeds silently here, while isReady throws.
	 */
	@Override
	public void open() {
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean isFavorite() {
		return false;
	}

	@Override
	public String evaluate(String expression) {
		return null;
	}

	@Override
	public String getDeviceModel() {
		return null;
	}

	@Override
	public boolean isRecording() {
		return false;
	}

}
