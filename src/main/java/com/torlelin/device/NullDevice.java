/*
 * Gives a device object whose every action does nothing and whose every query answers with a fixed
 * null, false or 0, no matter what arguments are passed. The only state it sets is the inherited
 * deviceInfo, built once in the constructor from the serial with DeviceType.UNKNOWN. No method
 * reads or changes that state afterward, and no method depends on an earlier call, so methods may
 * be called in any order and any number of times with the same results.
 */
package com.torlelin.device;

import com.torlelin.image.ElementOperation;
import com.torlelin.image.OperationResult;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.Snapshot;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.tree.UiNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.InputDevice;

import com.torlelin.device.DeviceInfoImpl;
import imagestudio.LicenseFeature;
import com.torlelin.imagestudio.model.Originator;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.openqa.selenium.WebElement;

/**
 * A device with no behavior: actions do nothing, and queries return null, false or 0. Callers must
 * null-check results such as listApplications, getWebElements, getScreen and getDeviceType, and
 * must not assume empty collections.
 */
public final class NullDevice extends AbstractDevice {

	/**
	 * The constructor itself performs no check on the serial; whatever string is given is handed
	 * to DeviceInfoImpl as it stands.
	 */
	public NullDevice(String serial) {
		// The serial is used as both identifier and name.
		deviceInfo = new DeviceInfoImpl(serial, serial, DeviceType.UNKNOWN);
	}
	/**
	 * sendText, swipe and drag ignore every argument, so a caller gets no exception and no signal
	 * that nothing was sent.
	 */
	public void sendText(String serial, String textToSet, int checkNum, boolean hexValue, final int x, final int y) {
	}
	public void swipe(String serial, int startX, int startY, int endX, int endY, boolean wait, final int time){
	}
	@Override
	public void drag(int startX, int startY, int endX, int endY, int swipeDuration, long eventRate) {
	}
	@Override
	public Rectangle waitForZone(String serial, int index) {
		// This is null rather than an empty Rectangle, so a caller must check it before reading
		// bounds.
		return null;
	}
	public int getElementCount() {
		// Zero elements, matching the null answers of the element and web-view queries below.
		return 0;
	}
	public void clickAt(final String serial, int x, int y, int timesToClock, final int clientRequest) {
	}
	public ArrayList<String> listApplications() {
		return null;
	}
	public void pressKey(String serial, int keyId) {
	}
	public String executeCommand(String command, String cmd) {
		// This is null, not an empty string, so code that parses command output must handle null.
		return null;
	}
	@Override
	public boolean accept(String controllerStr) {
		// Every controller string is declined, including null, since the argument is never
		// dereferenced.
		return false;
	}
	public void launchApp(String serial, String name, final int duration, boolean launchMode) {
	}
	public boolean bootDevice(long timeToFind) {
		// This reports a failed boot at once instead of waiting up to timeToFind.
		return false;
	}
	@Override
	public Originator getOriginator() {
		return null;
	}
	@Override
	public UiNode getFrame2(boolean updateDevice) {
		return null;
	}
	@Override
	public AppInfo getPackageActivityDetail(String serial, boolean takenFromBF) {
		return null;
	}
	@Override
	public void refresh() {
	}
	public void attach(String username, Controller agentController, SearchRegion sr2) {
		
	}
	@Override
	public String getReport() {
		return null;
	}
	public String queryText(String serial, String cmd) {
		return null;
	}
	public String readProperty(String serial, String property) {
		return null;
	}
	@Override
	public boolean isConnected() {
		// isConnected, isConnected2, isOnline and isRunning all report false, so this device
		// never appears available.
		return false;
	}
	@Override
	public DeviceType getDeviceType() {
		// This does not read deviceInfo; it answers null even though deviceInfo was built with
		// DeviceType.UNKNOWN.
		return null;
	}
	@Override
	public boolean applicationClose(String name) {
		return false;
	}
	@Override
	public boolean scrollToElement(String serial, String name, final int duration) {
		return false;
	}
	@Override
	public String getElementText(String serial, int startPos, String module, long idle) {
		return null;
	}
	@Override
	public boolean waitForElement(String nativeId, long timeWaitToClear) {
		// This returns false immediately instead of waiting up to timeWaitToClear.
		return false;
	}
	@Override 
	public String getElementText(WebElement pTextFieldElement, final int linkText, String urlStr, long idle) {
		return null;
	}

	@Override
	public WebElement findWebView(String serial, int timeout, String searchString) {
		return null;
	}
	@Override
	public void stopAll() {
	}
	@Override
	public String getDeviceLog(long idleToEnableTimeout) {
		return null;
	}
	public String[] getSmsMessages(long timeToFind) {
		return null;
	}
	@Override
	public void clearAllSms() {
	}
	public String getTextFieldLocator() {
		return null;
	}
	@Override
	public String getAppVersion(String name) {
		return null;
	}
	public String getResource(String resource, String browserInstance3) {
		return null;
	}
	@Override
	public String getDeviceModel() {
		return null;
	}
	@Override
	public OperationResult runCommand(UiNode node, ElementOperation commandType, String...params) {
		// Null comes back for every node and command type, and the varargs params are never
		// inspected, even when none are passed.
		return null;
	}
	public boolean pinch(boolean pOutAction, int startX, int startY, int endX) {
		return false;
	}
	@Override
	public Snapshot getScreen(boolean transact) {
		return null;
	}
	@Override
	public Dimension getScreenBoundsSize() {
		return null;
	}
	@Override
	public boolean matchesFilter(Object newValue) {
		return false;
	}
	public String getPlatform() {
		return null;
	}
	public boolean isConnected2() {
		return false;
	}
	@Override
	public boolean isOnline() {
		return false;
	}
	public void reconnect() {
	}
	public void onBrowserLost() {
	}
	@Override
	public boolean isLandscape() {
		// This reports portrait, so orientation-dependent callers take their non-landscape branch.
		return false;
	}
	public boolean isTouchEnabled() {
		return false;
	}
	public String getIdPrefix() {
		return null;
	}
	@Override
	public String getLog() {
		return null;
	}
	public boolean matchesSerial(String name) {
		// This is false even for this device's own serial, so serial lookups never match it.
		return false;
	}
	@Override
	public BaseDevice getAgent() {
		return null;
	}
	@Override
	public void setRole(Role roleToSet) {
	}
	@Override
	public ScreenImagePanel getAndroidScreen() {
		return null;
	}
	protected String getTypeName() {
		return null;
	}
	protected LicenseFeature getLicenseFeature() {
		return null;
	}
	@Override
	public List<WebElement> getWebViews() {
		// Returns null rather than an empty list.
		return null;
	}
	@Override
	public OperationResult performWebAction(String serial, int x, int y, WebElement curElement) {
		// No tap is performed, and the result is null rather than a failed OperationResult.
		return null;
	}
	@Override
	public boolean waitForBoot(long timeToFind) {
		// Like bootDevice, this fails at once whatever timeToFind is.
		return false;
	}
	public boolean isRunning() {
		return false;
	}
	@Override
	public UiNode getFrameSource() {
		return null;
	}
	@Override
	public InetAddress getIpAddress() {
		return null;
	}
	@Override
	public boolean updateStatus(Object status, boolean silent) {
		return false;
	}
	@Override
	public String getPlatformName() {
		return null;
	}
	/**
	 * isConfigured, isRooted and isReady below all answer false as well.
	 */
	@Override
	public boolean isConfigured() {
		return false;
	}
	@Override
	public boolean isRooted() {
		return false;
	}
	@Override
	public void reboot() {
	}
	@Override
	public boolean isReady() {
		return false;
	}
	@Override
	public Pair<LicenseFeature, String> getLicenseInfo() {
		return null;
	}
	/**
	 * Together with isLocal this is false, so the device counts as neither a cloud device nor a
	 * local one.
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
	public InputDevice getLogWriter() {
		return null;
	}
	@Override
	public ViewNode getLastImage() {
		return null;
	}
	/**
	 * writeWith, appendWith and replaceWith answer false for every key, including null, meaning no
	 * key input was applied.
	 */
	@Override
	public boolean writeWith(DeviceKey key) {
		return false;
	}
	@Override
	public boolean appendWith(DeviceKey key) {
		return false;
	}
	@Override
	public boolean replaceWith(DeviceKey key) {
		return false;
	}
	/**
	 * The KeyEvent is not read, so any key code yields false.
	 */
	@Override
	public boolean sendKey(KeyEvent e) {
		return false;
	}
	@Override
	public void flickElement(String text, String type, int index, boolean next, int duration, int flickWidth) {
	}
	@Override
	public void clickElement(String type, int index, int offsetX, int offsetY, int count, boolean flag, int duration) {
	}
	/**
	 * Nothing is stored, so a zone set here is never listed by listZoneNames nor returned by
	 * waitForZone.
	 */
	@Override
	public void setZoneRectangle(String zone, int x, int y, int width, int height) {
	}
	@Override
	public ArrayList<String> listZoneNames() {
		return null;
	}
	@Override
	public void selectElement(String type, int index) {
	}
	@Override
	public String getElementProperty(String item, String name) {
		return null;
	}
	@Override
	public String[] getDeviceLogLines(long flags) {
		// This is null rather than an empty array, whatever flags are passed.
		return null;
	}
	@Override
	public String setDeviceProperty(String value, String name) {
		// Nothing is stored, so a later readProperty for the same name still returns null.
		return null;
	}
}
