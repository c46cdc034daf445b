/*
 * Adapts a BlackBerry handset to the generic device interface, working through a lazily created
 * BlackBerryDevice2 connection and an external loader program. getConnection and reconnect build
 * that connection from the hexadecimal device address, and close tears it down, so the next call
 * builds it again. Element lookups read a JSON UI dump from the connection and flatten its fields
 * into BBUIElement wrappers. executeOcr stores the chosen element in webElement for later calls
 * such as attach, setDeviceProperty and queryText, so a find must come before them. Typed text
 * becomes key events, app installs and erases run the loader, and many interface methods return
 * fixed values or throw.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.License.LicenseChecker;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AppInfo;
import com.torlelin.device.BBFieldNode;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;
import com.torlelin.device.IndexedName;
import com.torlelin.device.UiPortRegistry;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.OperationResult;
import com.torlelin.image.SearchRegion;
import com.torlelin.image.Snapshot;
import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.BaseDevice;
import com.torlelin.image.agent.InputDevice;
import com.torlelin.image.agent.InputController;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.agent.appiphone.uinative.ElementNotFoundException;
import com.torlelin.image.agent.bb.uinative.BBDeviceAdaptor;
import com.torlelin.image.agent.bb.uinative.BBField;
import com.torlelin.image.agent.bb.uinative.BBLocatorCommand;
import com.torlelin.image.agent.bb.uinative.BBOrigin;
import com.torlelin.image.agent.bb.uinative.BBResponse;
import com.torlelin.image.agent.bb.uinative.BBSize;
import com.torlelin.image.agent.bb.uinative.BBUIElement;
import com.torlelin.image.agent.bb.uinative.BBUIElement.LocatorType;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.tree.UiNode;
import com.torlelin.javascript.HeadlessJavaScriptUtils;
import com.torlelin.logging.LoggerFactory;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.LicenseFeature;
import com.torlelin.imagestudio.apps.AppData;
import com.torlelin.imagestudio.apps.AppRepository;
import imagestudio.app.controller.ApplicationController;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.imagestudio.model.FileUtils;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;

public class BlackBerryDevice extends AbstractDevice implements BBDeviceAdaptor {

	/**
	 * Id prefix that accept matches without regard to case; it is also returned by
	 * getDevicePrefix.
	 */
	public static String prefix = "bb:";
	private static Logger _log = Logger.getLogger(BlackBerryDevice.class);
	private boolean screenOpened = false;

	public final String getDevicePrefix() {
		return prefix;
	}

	/**
	 * Created by reconnect and set back to null by close and by a failed isReady; most methods
	 * reach it through getConnection so that it is rebuilt on demand.
	 */
	BlackBerryDevice2 connection;

	/**
	 * Handed to BlackBerryDevice2 and, when not empty, passed to the loader as a "-w" argument in
	 * isEnabled and in installs.
	 */
	private String password = null;

	/**
	 * Flattens a field tree depth-first, parent before children, into fieldList: a root with child
	 * A, which has child B, yields root, A, B. A null field adds nothing, and a null SubElements
	 * array ends that branch.
	 */
	public static void collectFields(BBField field, ArrayList<BBField> fieldList) {
		if (field == null) {
			return;
		}
		fieldList.add(field);
		if (field.SubElements != null) {
			for (BBField sub : field.SubElements)
				collectFields(sub, fieldList);
		}
	}

	/**
	 * Window created by isReady once the screenshot thread runs; getAndroidScreen returns null
	 * until then.
	 */
	private DeviceWindow screenFrame = null;

	@java.lang.Override
	public final boolean waitForBoot(long timeout) {
		return false;
	}

	protected final boolean checkAvailability(long timeout) {
		return false;
	}

	@java.lang.Override
	public final boolean isConnected() {
		return preferNative;
	}

	/**
	 * Pixel offsets read from settings in the constructor and passed into every BBUIElement this
	 * class builds.
	 */
	private int xOffset = 0;
	private int yOffset = 0;
	/**
	 * Defaults to true and becomes false only when the "prefer.native" setting equals "false",
	 * ignoring case.
	 */
	private boolean preferNative = true;

	public BlackBerryDevice(String serialNumber, String password) {
		this.deviceInfo.setDeviceType(DeviceType.BB);
		deviceInfo.setSerialNumber(serialNumber);
		this.password = password;
		// A serial such as "2A1B,extra" keeps only the part before the first comma as the address,
		// which reconnect later parses as hexadecimal.
		if (serialNumber.contains(",")) {
			setAddress(serialNumber.split(",")[0]);
		} else {
			setAddress(serialNumber);
		}
		// A missing setting leaves the offset at 0; a value that is not an integer makes parseInt
		// throw here, so construction fails.
		String settingre = getSetting("bb.x.offset");
		if (settingre != null) {
			xOffset = Integer.parseInt(settingre);
		}
		settingre = getSetting("bb.y.offset");
		if (settingre != null) {
			yOffset = Integer.parseInt(settingre);
		}
		settingre = getSetting("prefer.native");
		// A missing setting yields null, and null does not equal "false", so native mode stays on.
		preferNative = !"false".equalsIgnoreCase(settingre);
		registerVideoListener();
	}

	@Override
	public final String getPlatformName() {
		return "BlackBerry";
	}

	protected final String getTypeName() {
		return "Blackberry";
	}

	@Override
	public final boolean accept(String id) {
		// Case-insensitive, so both "BB:1234" and "bb:1234" are accepted; a null id returns false.
		if (id != null && id.toLowerCase().startsWith(prefix)) {
			return true;
		}
		return false;
	}

	@Override
	public final boolean isLandscape() {
		return false;
	}

	@Override
	public final boolean isRemoteOnly() {
		// True in the Ready, Open and Unknown states and false in every other state; isRooted
		// returns this same value.
		return (getState() == DeviceStatus.Ready || getState() == DeviceStatus.Open || getState() == DeviceStatus.Unknown);
	}

	@Override
	public final DeviceType getDeviceType() {
		return DeviceType.BB;
	}

	public final void attach(String filename, Controller controller, SearchRegion searchRegion) {
		// Throws unless an earlier find has stored an element in webElement.
		requireElement();
		// Only the two exact spellings are turned into newlines; a mixed form such as "{Enter}" is
		// sent as literal text.
		filename = filename.replaceAll("\\{enter\\}", "\n");
		filename = filename.replaceAll("\\{ENTER\\}", "\n");
		webElement.sendKeys(filename);
	}

	@Override
	public final void setZoneRectangle(String idType, int index, int _x, int _y, int fingerId) {
		//Not implemented
	}

	public final boolean pinch(boolean zoomIn, int repeat, int interval, int default_interval) {
		throw new RuntimeException("pinch is not supported on this device");
	}

	@Override
	public final OperationResult runCommand(UiNode self, ElementOperation commandType, String... args) {
		return null;
	}

	@Override
	public final void clearAllSms() {
		throw new RuntimeException("This operation is not supported on this device");
	}

	@Override
	public final List<WebElement> getWebViews() {
		List<WebElement> views = new ArrayList<WebElement>();
		// Waits up to 5000 ms for a BrowserField and throws if none appears, so the list always
		// holds exactly one element when this returns.
		views.add((WebElement) executeOcr("class", "net.rim.device.api.browser.field2.BrowserField", 0, 5000L, null,
				false, null));
		return views;
	}

	@Override
	public final String getElementText(WebElement e, int type, String script, long interval) {
		// The script is checked for syntax before anything reaches the device, and a syntax error
		// is reported as user input error.
		Exception e1 = HeadlessJavaScriptUtils.INSTANCE.checkSyntax(script);
		if (e1 != null) {
			throw new InternalException(e1, e1.getMessage(), InternalException.USER_INPUT_ERROR);
		}
		// Targets the first BrowserField (index 0) by class, whatever element was passed in.
		BBUIElement e3 = new BBUIElement(null, LocatorType.clazz, "net.rim.device.api.browser.field2.BrowserField",
				0, 1.0, isLandscape(), getScreenBounds(), this, xOffset, yOffset);
		return e3.runScript(script);
	}

	@Override
	public final WebElement findWebView(String _text, int type, String middleWord) {
		return null;
	}

	public final void onBrowserLost() {

	}

	public final void reconnect() {
		// An offline device stops the session at once rather than trying to connect.
		if (getState() == DeviceStatus.Offline) {
			running = false;
			throw new RuntimeException("The device is offline");
		}
		// Does nothing when a connection already exists, so repeated calls are cheap.
		if (connection == null) {
			try {
				// The address is read as hexadecimal, so "2A" gives 42; text that is not hex
				// throws NumberFormatException, which the general catch below wraps.
				Long deviceId = Long.parseLong(getAddress(), 16);
				connection = new BlackBerryDevice2(this, deviceId, password);
				closed = false;
				running = true;
			} catch (IOException e) {
				running = false;
				throw new RuntimeException(e);
			} catch (Exception e) {
				running = false;
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public final boolean isOnline() {
		return true;
	}

	@Override
	public final boolean isLocked() {
		return false;
	}

	public final void clickText(String searchIn, int index, String idType, String idValue, long device) {

	}

	public final String getInfo(String infoType, int index, long timeout) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	public final void longPressText(String searchIn, int index, String idType, String idValue, String filterType,
			final long timeout) {

	}

	public final void swipeText(String searchIn, final int index, String idType, String idValue, String filterType,
			final long timeout) {

	}

	public final void clickElement(String idType, int index, String id, long timeout) {

	}

	@Override
	public final void drag(int fingerId, int x, int y, int x2, int y2, long duration) {
		try {
			// Only the start and end points reach the connection's swipe command; any failure is
			// rethrown unchecked.
			getConnection().sendSwipe(x, y, x2, y2);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final ArrayList<String> listZoneNames() {
		return null;
	}

	@Override
	public final void selectElement(String keyword, int loc) {

	}

	public final void sendText(String text, String attachment, int count, boolean direct, int charDelay,
			int keyDelay) {

		final String text1 = text;
		// First pass: turns the text into KeyState entries. Second pass: sends each entry to the
		// device.
		final ArrayList<KeyState> keys = new ArrayList<KeyState>();
		// Pending modifiers set by "%" (alt) and "+" (shift). Brace tokens take them but do not
		// clear them; only a plain character resets both to false.
		boolean alt = false;
		boolean shift = false;

		for (int i = 0; i < text1.length(); i++) {
			// Each brace token advances i by its length minus one, and the loop's i++ covers the
			// last character: "{esc}" has length 5, so i += 4 plus 1 moves past it.
			if (text1.toLowerCase().startsWith("{esc}", i)) {
				i += 4;
				keys.add(new KeyState(KeyEvent.VK_ESCAPE, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f2}", i)) {
				i += 3;
				keys.add(new KeyState(4098, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{pgup}", i)) {
				i += 5;
				keys.add(new KeyState(65365, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{home}", i)) {
				i += 5;
				keys.add(new KeyState(65360, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{pgdn}", i)) {
				i += 5;
				keys.add(new KeyState(65366, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f3}", i)) {
				i += 3;
				keys.add(new KeyState(17, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f4}", i)) {
				i += 3;
				keys.add(new KeyState(18, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f5}", i)) {
				i += 3;
				keys.add(new KeyState(65474, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f7}", i)) {
				i += 3;
				keys.add(new KeyState(65476, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f9}", i)) {
				i += 3;
				keys.add(new KeyState(65478, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{enter}", i)) {
				i += 6;
				keys.add(new KeyState(KeyEvent.VK_ENTER, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{left}", i)) {
				i += 5;
				keys.add(new KeyState(KeyEvent.VK_LEFT, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{right}", i)) {
				i += 6;
				keys.add(new KeyState(KeyEvent.VK_RIGHT, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{up}", i)) {
				i += 3;
				keys.add(new KeyState(KeyEvent.VK_UP, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{down}", i)) {
				i += 5;
				keys.add(new KeyState(KeyEvent.VK_DOWN, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{f12}", i)) {
				i += 4;
				keys.add(new KeyState(4098, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("{bksp}", i)) {
				i += 5;
				keys.add(new KeyState(KeyEvent.VK_BACK_SPACE, shift, alt, false));
			} else if (text1.toLowerCase().startsWith("%", i)) {
				alt = true;
			} else if (text1.toLowerCase().startsWith("+", i)) {
				shift = true;
			} else {
				// A plain character. Digits and the listed punctuation are sent as a letter key
				// with the alt flag set, and the pending shift and alt flags are ignored.
				int key = text.charAt(i);

				if (key == '1') {
					keys.add(new KeyState(KeyEvent.VK_W, false, true, false));
				} else if (key == '2') {
					keys.add(new KeyState(KeyEvent.VK_E, false, true, false));
				} else if (key == '3') {
					keys.add(new KeyState(KeyEvent.VK_R, false, true, false));
				} else if (key == '4') {
					keys.add(new KeyState(KeyEvent.VK_S, false, true, false));
				} else if (key == '5') {
					keys.add(new KeyState(KeyEvent.VK_D, false, true, false));
				} else if (key == '6') {
					keys.add(new KeyState(KeyEvent.VK_F, false, true, false));
				} else if (key == '7') {
					keys.add(new KeyState(KeyEvent.VK_Z, false, true, false));
				} else if (key == '8') {
					keys.add(new KeyState(KeyEvent.VK_X, false, true, false));
				} else if (key == '9') {
					keys.add(new KeyState(KeyEvent.VK_C, false, true, false));
				} else if (key == '$') {
					keys.add(new KeyState(36, shift, alt, false));
				} else if (key == '#') {
					keys.add(new KeyState(KeyEvent.VK_Q, false, true, false));
				} else if (key == '(') {
					keys.add(new KeyState(KeyEvent.VK_T, false, true, false));
				} else if (key == ')') {
					keys.add(new KeyState(KeyEvent.VK_Y, false, true, false));
				} else if (key == '_') {
					keys.add(new KeyState(KeyEvent.VK_U, false, true, false));
				} else if (key == '-') {
					keys.add(new KeyState(KeyEvent.VK_I, false, true, false));
				} else if (key == '+') {
					keys.add(new KeyState(KeyEvent.VK_O, false, true, false));
				} else if (key == '@') {
					keys.add(new KeyState(KeyEvent.VK_P, false, true, false));
				} else if (key == '*') {
					keys.add(new KeyState(KeyEvent.VK_A, false, true, false));
				} else if (key == '/') {
					keys.add(new KeyState(KeyEvent.VK_G, false, true, false));
				} else if (key == ':') {
					keys.add(new KeyState(KeyEvent.VK_H, false, true, false));
				} else if (key == ';') {
					keys.add(new KeyState(KeyEvent.VK_J, false, true, false));
				} else if (key == '\'') {
					keys.add(new KeyState(KeyEvent.VK_K, false, true, false));
				} else if (key == '"') {
					keys.add(new KeyState(KeyEvent.VK_L, false, true, false));
				} else if (key == '?') {
					keys.add(new KeyState(KeyEvent.VK_V, false, true, false));
				} else if (key == '!') {
					keys.add(new KeyState(KeyEvent.VK_B, false, true, false));
				} else if (key == ',') {
					keys.add(new KeyState(KeyEvent.VK_N, false, true, false));
				} else if (key == '.') {
					keys.add(new KeyState(KeyEvent.VK_M, false, true, false));
				} else {
					// Upper case letters force shift, so 'A' is sent as code 65 with shift; lower
					// case 'a' is sent as code 97 without it.
					if (Character.isUpperCase(text.charAt(i))) {
						shift = true;
					}
					keys.add(new KeyState(key, shift, alt, false));

				}
				// Clears the modifiers after every plain character, so "%a" applies alt only to
				// the 'a'.
				shift = false;
				alt = false;
			}
		}

		// Second pass: each entry's sticky and extended flags become modifier bits. With both set,
		// the value is 0x01 | 0x02 | 0x20 = 0x23.
		for (final KeyState key : keys) {

			int sentkey = key.key;
			int modifiers = 0;
			if (key.sticky) {
				modifiers = modifiers | 0x01; // Shift
			}
			if (key.extended) {
				modifiers = modifiers | 0x02 | 0x20; // ALT, BB ALT
			}
			try {
				// Called by itself so that a missing connection is rebuilt before isArrowKey and
				// the sends below.
				getConnection();
				if (BlackBerryDevice2.isArrowKey(sentkey)) {
					getConnection().pressArrowKey(key.key, modifiers);
				} else if (sentkey == 65478) { // {f9} is sent as a click
					getConnection().sendClick();
				} else {
					// A normal key is sent as a keydown followed by a keyup that carry the same
					// modifiers.
					getConnection().sendKey("keydown", key.key, modifiers);
					getConnection().sendKey("keyup", key.key, modifiers);
				}
				// keyDelay of zero or less sends the keys with no pause between them.
				if (keyDelay > 0) {
					Thread.sleep(keyDelay);
				}
			} catch (final Exception e) {
				// A failed key is only printed, and the loop goes on with the next key, so one bad
				// key does not stop the rest of the text.
				e.printStackTrace();
			}
		}
	}

	public final void launchApp(String action, String bundleIdOrActivityOrObject, int wait, boolean removeAfterRun) {
		// The action string is typed as keystrokes through sendText: wait becomes the count,
		// removeAfterRun becomes the direct flag, and keyDelay is 0, so no pause is made between
		// keys.
		sendText(action, bundleIdOrActivityOrObject, wait, removeAfterRun, -1, 0);
	}

	@Override
	public final void close() {
		closed = true;
		// closed is set before the superclass closes, so code that checks it during teardown
		// already sees the device as closed.
		super.close();
		if (connection != null) {

			//Stopping all running threads
			if (connection.screenshotThread != null) {
				// Setting failed on the screenshot thread lets it stop; isReady also treats a
				// failed thread as unusable.
				connection.screenshotThread.failed = true;
			}
			if (connection.remoteComm != null) {
				// The channel is closed on a separate thread so that close does not block on it.
				new ChannelCloser(connection).start();
				connection.failureCount = 0;
			}
		}
		// Always cleared, so the next getConnection call reconnects.
		connection = null;
	}

	public boolean closed = false;

	@SneakyThrows
	public static boolean importApplication(File pack) {
		final String appName = pack.getName();
		// "game.cod" gives the base name "game"; a name with no dot makes lastIndexOf return -1,
		// and substring then throws.
		final String baseName = appName.substring(0, appName.lastIndexOf("."));
		// The package is copied as "<base>.1.cod" into the app directory, with a matching
		// "<base>.1.properties" next to it.
		File coldest = new File(getApkDirectory(), baseName + ".1" + ".cod");
		final File propFile = new File(coldest.getParentFile(), baseName + ".1" + ".properties");

		final Properties props = new Properties();
		props.setProperty("appName", baseName);
		props.setProperty("type", DeviceType.BB.toString());
		// Creates the app directory if needed before the properties file is written.
		propFile.getParentFile().mkdirs();
		FileWriter fw = new FileWriter(propFile);
		props.store(fw, null);
		fw.close();

		FileUtils.copyFile(pack, coldest);
		return true;
	}

	/**
	 * Finds an element and stores it in this.webElement for later operations. With an area, index
	 * counts only elements inside it, from zero. Without one, the element counts as found only if
	 * its location can be read.
	 */
	private boolean tryFindElement(String idType, String id, int index, Rectangle searchIn, boolean forClick) {
		int hashIndex;
		// With no idType, a combined id such as "text=OK" is split into the type "text" and the
		// value "OK" at the first '='.
		if (idType == null && (hashIndex = id.indexOf('=')) >= 0) {
			idType = id.substring(0, hashIndex);
			id = id.substring(hashIndex + 1);
		}
		final IndexedName ind = new IndexedName(id);
		// An index carried inside id, as parsed by IndexedName, replaces the index argument.
		if (ind.hasIndex) {
			id = ind.value;
			index = ind.index;
		}
		// The area path counts only matches whose bounds pass isSatisfyRecCondis: with index 1,
		// the second match inside the area is returned.
		if (searchIn != null) {
			List<WebElement> l = getWebElements(idType, id);
			int i = -1;
			for (WebElement _e : l) {
				Point loc = _e.getLocation();
				org.openqa.selenium.Dimension dim = _e.getSize();
				Rectangle _r = new Rectangle(loc.x, loc.y, dim.width, dim.height);
				if (Controller.isSatisfyRecCondis(searchIn, _r, forClick)) {
					i++;
					if (index == i) {
						webElement = _e;
						return true;
					}
				}

			}

			return false;
		}

		LocatorType type = null;
		// A type other than class, text or partial_text leaves type as null.
		String lowerType = idType.toLowerCase();
		if (lowerType.equals("class"))
			type = LocatorType.clazz;
		else if (lowerType.equals("text"))
			type = LocatorType.text;
		else if (lowerType.equals("partial_text"))
			type = LocatorType.partial_text;

		BBUIElement element = new BBUIElement(null, type, id, index, 1.0, isLandscape(), getScreenBounds(), this,
				xOffset, yOffset);

		try {
			// getLocation serves as a probe: it throws when the device cannot locate the element,
			// and the method then returns false.
			element.getLocation();
			this.webElement = element;
			return true;
		} catch (final Exception e) {
			return false;
		}

	}

	@Override
	@SneakyThrows
	public final boolean isReady() {
		// Opens the screen first; a window that is already visible counts as ready.
		openScreen(UiPortRegistry.getInstance().createFactory(this));
		if (isWindowVisible()) {
			return true;
		}
		// A window is built only if the screenshot thread exists, is alive and has not failed.
		if (getConnection() != null && getConnection().screenshotThread != null
				&& !(getConnection().screenshotThread.failed || !getConnection().screenshotThread.isAlive())) {
			screenFrame = new DeviceWindow(this);
			screenFrame.session = this;
			// Frames from the screenshot thread go to this listener, which feeds the new window.
			getConnection().screenshotThread.injector = new ScreenListener(screenFrame, this);

			screenFrame.setTitle(deviceInfo.toString());
			setWindow(screenFrame);
			screenFrame.screenPanel.installDeviceListener(this);
			screenFrame.setLocationRelativeTo(ApplicationController.getInstance().getFrame());

			screenFrame.setVisible(true);
			setState(DeviceStatus.Open);
			return true;
		}
		// Otherwise the channel is closed, the connection is dropped and the state goes back to
		// Ready before the checked exception, which SneakyThrows passes up.
		if (connection != null && connection.remoteComm != null) {
			new ChannelCloser(connection).start();
		}
		connection = null;
		setState(DeviceStatus.Ready);
		throw new Exception("Failure to open the screen of the device.");
	}

	public final boolean isEnabled(String appName, boolean onlyCheckTestProcess) {
		String host = getAddress();
		try {

			JavaLoaderInstaller installer = JavaLoaderInstaller.getInstance();
			installer.init();

			int count = 0;

			// Runs the loader's "erase -f appName" against the hex address up to three times, 400
			// ms apart, and returns true once the output contains "Done".
			while (count < 3) {

				String output;
				// The "-w" password argument is added only when a password is set and not empty.
				if (password != null && !password.isEmpty()) {
					output = JavaLoaderInstaller.runCommand(JavaLoaderInstaller.getLoaderFile().getParentFile(),
							installer.loaderFile.getAbsolutePath(), "-p0x" + host, "-w" + password, "erase", "-f",
							appName);
				} else {
					output = JavaLoaderInstaller.runCommand(JavaLoaderInstaller.getLoaderFile().getParentFile(),
							installer.loaderFile.getAbsolutePath(), "-p0x" + host, "erase", "-f", appName);
				}
				LoggerFactory.getLogger(installer).info(output);
				if (output.contains("Done")) {
					return true;
				}
				count++;
				JavaLoaderInstaller.sleep(400);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			// Any failure, the loader's included, is printed and rethrown unchecked rather than
			// counted as a failed attempt.
			throw new RuntimeException(e);
		}
		return false;
	}

	public final void onBrowserFound() {

	}

	/**
	 * Lazily reconnects, so callers get either a connection or an exception from reconnect.
	 */
	public final BlackBerryDevice2 getConnection() {
		if (connection == null) {
			reconnect();
		}
		return connection;
	}

	public final InputController getInputController() {
		// Returns the field directly with no reconnect, so this is null before the first
		// connection and after close.
		return connection;
	}

	@Override
	public final Snapshot getScreen(boolean exact) {
		try {
			// Passes -1 as the third argument to the Snapshot constructor; any failure is rethrown
			// unchecked.
			return new Snapshot(getConnection(), exact, -1);
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final Dimension getScreenBoundsSize() {
		// Returns null without a connection instead of reconnecting.
		if (connection != null) {
			return getConnection().screenshotThread.getPreferredSize();
		}
		return null;
	}

	public final Rectangle waitForZone(String searchIn, int index) {
		BlackBerryDevice2 connection = getConnection();
		// If no frame size is known yet, this waits once for an image; errors from that wait are
		// reported, not thrown.
		if (connection.screenshotThread.getPreferredSize() == null) {
			try {
				getConnection().screenshotThread.awaitImage(true);
			} catch (final Exception e) {
				ErrorReporter.getInstance().report(e);
			}
			if (getConnection().screenshotThread.getPreferredSize() == null) {
				// Still no size after waiting gives an empty rectangle at (0, 0) with width and
				// height 0.
				return new Rectangle();
			}
		}

		return new Rectangle(0, 0, getConnection().screenshotThread.getPreferredSize().width,
				getConnection().screenshotThread.getPreferredSize().height);
	}

	public final int getElementCount() {
		return -1;
	}

	public final Object executeOcr(String idType, String id, int index, long searchIn, Rectangle reqResultRect,
			boolean forTap, Rectangle screenPointDim) {

		// Tap lookups filter by screenPointDim and other lookups by reqResultRect; a null area
		// means an index lookup on the device.
		Rectangle _r = forTap ? screenPointDim : reqResultRect;

		// searchIn is the timeout in milliseconds measured from this start time; with 5000 the
		// loop gives up after about five seconds.
		long u = System.currentTimeMillis();
		// Polls until tryFindElement succeeds or searchIn milliseconds pass. The 500 ms pause
		// happens only after an exception. A plain miss retries at once.
		while (true) {
			try {
				if (tryFindElement(idType, id, index, _r, forTap)) {
					return webElement;
				}
				if (System.currentTimeMillis() - u > searchIn) {
					// This exception is caught by the catch below, which finds the same elapsed
					// time and throws a new one with the same message.
					throw new RuntimeException("Failed to find element, " + idType + ": " + id);
				}
			} catch (Exception e) {

				e.printStackTrace();
				if (System.currentTimeMillis() - u > searchIn) {
					throw new RuntimeException("Failed to find element, " + idType + ": " + id);
				}
				try {
					Thread.sleep(500);
				} catch (final InterruptedException e3) {
				}
			}
		}
	}

	@Override
	public final void refresh() {
		//Not implemented
	}

	/**
	 * Sends the value through a "click" locator operation on the stored element and always returns
	 * null. Failures surface only through parseResponse.
	 */
	public final String setDeviceProperty(String propertyName, String propertyValue) {
		// Works on the element stored by the most recent find; without one this throws.
		requireElement();
		BBUIElement element = (BBUIElement) this.webElement;
		final BBLocatorCommand cmd = element.buildLocatorCommand();
		cmd.operation = "click";
		cmd.newValue = propertyValue;
		final String res = element.execute(cmd);
		element.parseResponse(res);
		return null;
	}

	public final void tapElement(String idType, int index, String id, String filterType, long searchFor) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	public final boolean findElement(String id, long searchFor) {
		return false;
	}

	@java.lang.Override
	public final String getElementText(String idType, int index, String script, long timeout) {
		String id = "net.rim.device.api.browser.field2.BrowserField";
		BBUIElement element = new BBUIElement(null, LocatorType.clazz, id, 0, 1.0, isLandscape(), getScreenBounds(),
				this, xOffset, yOffset);

		// Waits up to 5000 ms for a BrowserField so that a missing view fails here rather than
		// inside the script.
		executeOcr("class", id, 0, 5000L, null, false, null);

		// Appended after the caller's script, so the script is expected to set a variable named
		// result. When result is null, empty or 'undefined', the combined script returns the
		// string 'true'.
		String valToScrip = "if(result != null && result != '' && result != 'undefined'){ return result; } else { return 'true';}";
		String _script = script + valToScrip;
		String getText = element.runScript(_script);
		return getText;
	}

	public final void typeText(String idType, int index, String searchFor, String text, String filterType,
			long timeout) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	// working with bb elements

	private void requireElement() {
		// webElement is set only by a successful tryFindElement, so every element operation needs
		// an earlier find.
		if (webElement == null) {
			throw new RuntimeException("Befor you can operate on an object you should use nativeFind.");
		}
	}

	@java.lang.Override
	public final List<WebElement> getWebElements(String method, String subSelector) {
		//A single combined parameter is also accepted, e.g. "class=x"
		BBResponse bbResponse = readResponse();
		if (bbResponse == null || bbResponse.Fields == null) {
			throw new RuntimeException("Failed to read the UI dump");
		}
		ArrayList<BBField> fieldList = new ArrayList<BBField>();
		for (BBField _f : bbResponse.Fields) {

			// Each top-level field has poplateScroll called with (0, 0) before flattening.
			_f.poplateScroll(0, 0);
			collectFields(_f, fieldList);
		}

		List<WebElement> retVal = new ArrayList<WebElement>();

		if (method == null && subSelector != null) {
			// With no method, "class=Foo" selects by class "Foo" (prefix checked without regard to
			// case), "text=OK" selects by text "OK" (case-sensitive prefix), and any other string
			// is matched whole as text.
			if (subSelector.toLowerCase().startsWith("class=")) {
				subSelector = subSelector.substring(6);
				String strArray[] = { "class", subSelector };
				method = strArray[0];
				subSelector = strArray[1];
			} else if (subSelector.startsWith("text=")) {
				subSelector = subSelector.substring(5);
				String strArray[] = { "text", subSelector };
				method = strArray[0];
				subSelector = strArray[1];
			} else {
				String strArray[] = { "text", subSelector };
				method = strArray[0];
				subSelector = strArray[1];
			}
		}

		LocatorType type = null;
		String methodLower = method != null ? method.toLowerCase() : null;
		if (methodLower != null && methodLower.equals("class"))
			type = LocatorType.clazz;
		else if (methodLower != null && methodLower.equals("text"))
			type = LocatorType.text;
		else if (methodLower != null && methodLower.equals("partial_text"))
			type = LocatorType.partial_text;

		for (BBField field : fieldList) {
			BBUIElement _b = new BBUIElement(field, type, subSelector, 0, 1.0, isLandscape(), getScreenBounds(), this,
					xOffset, yOffset);
			// Fields without an origin are skipped; the others get bounds from their origin and
			// size.
			if (field.origin != null) {
				_b.bounds = new Rectangle(field.origin.x, field.origin.y, field.size.width, field.size.height);
				// With no method and no selector, every positioned field is returned and its text
				// is printed.
				if (method == null && subSelector == null) {
					System.out.println(field.text);
					retVal.add(_b);
				} else if (methodLower.equals("text")) {
					// Text matching is exact against either the field's text or its label.
					if (subSelector.equals(field.text) || subSelector.equals(field.label)) {
						retVal.add(_b);
					}
				} else if (methodLower.equals("class")) {
					if (subSelector.equals(field.clazz)) {
						retVal.add(_b);
					}
				} else if (methodLower.equals("partial_text")) {
					if ((field.text != null && field.text.contains(subSelector))
							|| (field.label != null && field.label.contains(subSelector))) {
						retVal.add(_b);
					}
				} else {
					// An unknown method is reported only when a positioned field is reached, so a
					// dump with no positioned fields returns an empty list instead.
					throw new RuntimeException("unsupported method: " + method);
				}
			}
		}
		return retVal;
	}

	/**
	 * Sends a locator command to the device's UI agent and returns its answer.
	 */
	@Override
	public final String sendCommand(String cmd) throws IOException {
		// The connection's getLocator call does the exchange, reconnecting first if needed.
		return getConnection().getLocator(cmd);
	}

	@Override
	public final BBResponse readResponse() {
		System.out.println("Getting the UI application dump");
		String ret = null;
		try {
			// Uses the connection field directly, so this needs an open connection; an IOException
			// is printed and gives null, which callers turn into "Failed to read the UI dump".
			ret = connection.getUiDump();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		System.out.println(ret);
		System.out.println("Create json reader");
		JsonReader jr = new JsonReader(new StringReader(ret));
		System.out.println("Create json parser");
		JsonParser jp = new JsonParser();
		System.out.println("Get the json element our of value");
		// The dump must be a JSON array; Gson's getAsJsonArray throws when it is not.
		JsonArray array = jp.parse(jr).getAsJsonArray();
		if (array == null) {
			throw new RuntimeException("Can get the array out of the value element");
		}
		System.out.println("get the first element in the array, size: " + array.size());
		if (array.size() == 0) {
			System.out.println(array);
			throw new RuntimeException("Can get the array values");
		}
		// Only the first array entry is mapped to BBResponse; any further entries are ignored.
		JsonElement json = array.get(0);
		//Get Gson object
		System.out.println("Create the gson element");
		Gson gson = new Gson();
		//parse json to BBResponse
		System.out.println("serialize to object");
		BBResponse bb = gson.fromJson(json, BBResponse.class);
		return bb;
	}

	public final boolean isConfigured() {
		return false;
	}

	public final String queryElement(String method, String queryStr) {
		return null;

	}

	public final String queryText(String propertyName, String propertyValue) {
		requireElement();
		// Rebuilds the stored element's query. The clazz locator is spelled "class", and the
		// others use their enum names, such as "text" or "partial_text".
		final String idType = (((BBUIElement) webElement).getLocatorType() == LocatorType.clazz ? "class"
				: ((BBUIElement) webElement).getLocatorType().name());
		final List<WebElement> all = getWebElements(idType, ((BBUIElement) webElement).getLocatorValue());
		// The stored index is checked against a fresh match list: index 2 with only two matches
		// gives size 2 <= 2 and throws ElementNotFoundException.
		if (all.size() <= ((BBUIElement) webElement).getIndex()) {
			_log.info("total element found: " + all.size() + ", index: " + ((BBUIElement) webElement).getIndex());
			throw new ElementNotFoundException("Element " + ((BBUIElement) webElement).getLocatorValue() + " wasn't found");
		}

		final BBUIElement e = (BBUIElement) all.get(((BBUIElement) webElement).getIndex());
		final BBField field = e.getField();
		// Property names match without regard to case; "checked" returns "true" or "false", and
		// any name other than checked, text or label throws.
		if ("checked".equalsIgnoreCase(propertyName)) {
			return String.valueOf(field.isChecked);
		}
		if ("text".equalsIgnoreCase(propertyName)) {
			return field.text;
		}
		if ("label".equalsIgnoreCase(propertyName)) {
			return field.label;
		}
		throw new RuntimeException("unsupported property: " + propertyName);
	}

	public final boolean isSystemApplication(String packageOrName) {
		return false;
	}

	public final boolean isTablet() {
		return false;
	}

	@Override
	public final boolean waitForIdle(long timeout) {
		return false;
	}

	public final void swipeRegion(String scrollableElement, int index, String filterType, String filterValue, int x,
			int y, long interval) {
	}

	@Override
	public final String getElementProperty(String command, String param) {
		return "";
	}

	@Override
	public final boolean scrollToElement(String bundleId, String version, int build) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	public final String getTextFieldLocator() {
		return null;
	}

	@Override
	public final boolean updateStatus(Object filter, boolean canRecover) {
		return false;
	}

	@Override
	public final String getReport() {
		return null;
	}

	@Override
	public final String getDeviceProperty(String name) {
		return null;
	}

	@Override
	public final String getLog() {
		return null;
	}

	@Override
	public final String getDeviceLog(long lastTimestamp) {
		throw new RuntimeException("This operation is not supported on this device");
	}

	@Override
	public final String[] getDeviceLogLines(long lastTimestamp) {
		return null;
	}

	public final String getLicenseStatus() {
		// Asks LicenseChecker about the BB device type for this device id, with false as the
		// second argument.
		return LicenseChecker.check(DeviceType.BB, false, getDeviceId());
	}

	protected final LicenseFeature getLicenseFeature() {
		return LicenseFeature.BLACKBERRY;
	}

	@Override
	public final UiNode getFrame2(boolean fresh) {
		BBResponse bbResponse = readResponse();
		if (bbResponse == null) {
			throw new RuntimeException("Failed to read the UI dump");
		}
		if (bbResponse.Fields != null) {
			// A single top-level field becomes the root node itself.
			if (bbResponse.Fields.length == 1) {
				return new BBFieldNode(bbResponse.Fields[0], null, null);
			} else {
				// several top level fields are wrapped in one screen-sized root
				BBField scrollable = new BBField();
				scrollable.origin = new BBOrigin();
				scrollable.origin.x = 0;
				scrollable.origin.y = 0;
				scrollable.size = new BBSize();
				scrollable.size.width = getScreenBoundsSize().width;
				scrollable.size.height = getScreenBoundsSize().height;
				scrollable.SubElements = bbResponse.Fields;

				BBFieldNode node = new BBFieldNode(scrollable, null, null);
				node.setExpanded(true);
				return node;
			}
		}
		// A dump with no Fields array gives a null tree.
		return null;
	}

	@Override
	public final UiNode getFrameSource() {
		throw new InternalException(null, "Non instrumented dump is not supported for this device",
				InternalException.USER_INPUT_ERROR);
	}

	public final void swipe(String direction, int index, int x, int y, int clickCount, boolean forTap,
			int holdDelay) {
		// Zero or a negative count sends nothing, because the loop condition is false from the
		// start.
		if (clickCount == 0) {
			return;
		}
		while (clickCount-- > 0) {
			try {
				// Each tap sends four events in order: fingerDown, click, the optional hold,
				// unclick, fingerUp. A count of 2 sends eight events.
				getConnection().touchEvent("fingerDown", x, y);
				getConnection().touchEvent("click", x, y);
				if (holdDelay > 0) {
					Thread.sleep(holdDelay);
				}
				getConnection().touchEvent("unclick", x, y);
				getConnection().touchEvent("fingerUp", x, y);
			} catch (final Exception e) {
				// A failing event ends the remaining taps and is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public final Originator getOriginator() {
		return Originator.BLACKBERRY;
	}

	@Override
	public final void setRole(Role role) {

	}

	@Override
	public final boolean applicationClose(String osExe) {
		throw new RuntimeException("application close is not supported on this device");
	}

	@Override
	public final void setMonitoring(String activityName, boolean unMark, boolean unMark2) {

		BlackBerryDevice2 connection = getConnection();
		// Sends a command string such as "launchApp?name=Calendar" over the remote channel.
		String command = "launchApp?name=" + activityName;
		try {
			connection.remoteComm.sendCommand(command, null);
		} catch (final IOException e) {
			// I/O errors go to the connection's handler and are not rethrown, so the caller sees
			// no failure.
			connection.handleIoError(e);
			return;
		}
	}

	@Override
	public final ScreenImagePanel getAndroidScreen() {
		if (screenFrame == null) {
			return null;
		}
		return screenFrame.getScreenPanel();
	}

	@Override
	public final AppInfo getPackageActivityDetail(String appUrl, boolean allowUpdates) {
		// A URL is downloaded first. A path that does not exist is looked up by name in the app
		// repository, which is loaded first if it is empty.
		appUrl = downloadIfUrl(appUrl);
		String host = getAddress();
		try {
			File f = new File(appUrl);
			if (!f.exists()) {
				if (AppRepository.getInstance().size() == 0) {
					AppRepository.getInstance().load();
				}
				AppData a = AppRepository.getInstance().getApp(appUrl);
				if (a != null) {
					f = a.getFile();
					appUrl = f.getAbsolutePath();
				}
			}
			if (!f.exists()) {
				throw new RuntimeException("Failed to find application file: " + appUrl);
			}

			File loc = f;
			File fjad = null;
			// For "Game.cod", a sibling "Game.jad" is installed when it exists; if that install
			// fails, the .cod itself is installed instead.
			if (f.getName().toLowerCase().endsWith(".cod")) {
				fjad = new File(f.getParentFile(), f.getName().substring(0, f.getName().length() - 4) + ".jad");
				if (!fjad.exists()) {
					fjad = null;
				}
			}
			if (fjad != null) {
				try {
					JavaLoaderInstaller.getInstance().runLoader(host, password, fjad.getAbsolutePath());
				} catch (Exception e) {
					_log.error("Failed to install the .JAD file. Will try to install .COD", e);
					JavaLoaderInstaller.getInstance().runLoader(host, password, loc.getAbsolutePath());
				}
			} else {
				JavaLoaderInstaller.getInstance().runLoader(host, password, loc.getAbsolutePath());
			}

			//Installing ExperitestLib.jad
			File ef = new File(f.getParentFile(), "ExperitestLib.jad");
			if (ef.exists()) {
				try {
					JavaLoaderInstaller.getInstance().runLoader(host, password, ef.getAbsolutePath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// Returns an empty AppInfo; the installed app's details are not read back.
		return new AppInfo();
	}

	/**
	 * A key event goes to the device through the connection.
	 */
	@Override
	public final boolean sendKey(KeyEvent e) {
		// The connection decides the result and reconnects first if needed.
		return getConnection().sendKey(e);
	}

	@Override
	public final boolean writeWith(DeviceKey key) {
		throw new InternalException(null, "Button Click is not supported for button: " + key, "INTERNAL_ERROR");
	}

	@Override
	public final boolean appendWith(DeviceKey key) {
		throw new InternalException(null, "Button Multi Click is not supported for this type of device", "INTERNAL_ERROR");
	}

	@Override
	public final boolean replaceWith(DeviceKey key) {
		throw new InternalException(null, "Button Long Press is not supported for this type of device", "INTERNAL_ERROR");
	}

	/** The device controller's name for sendText. */
	@Override
	public final void flickElement(String text, String attachment, int count, boolean direct, int charDelay,
			int keyDelay) {
		// Forwards all arguments unchanged, so the key mapping and delays of sendText apply.
		sendText(text, attachment, count, direct, charDelay, keyDelay);
	}

	/** The device controller's name for swipe: clickCount taps at (x, y). */
	@Override
	public final void clickElement(String direction, int index, int x, int y, int clickCount, boolean forTap,
			int holdDelay) {
		swipe(direction, index, x, y, clickCount, forTap, holdDelay);
	}

	@Override
	public final String getDeviceModel() {
		// Returns the platform icon path that ImageStudioHelpers gives for this device type,
		// remote flag and settings.
		return com.torlelin.License.ImageStudioHelpers.getPlatformIconPath(getDeviceType(), getDeviceInfo().isRemote(),
				getSettings());
	}

	@Override
	public final Pair<LicenseFeature, String> getLicenseInfo() {
		// Pairs the BLACKBERRY feature with the type name "Blackberry".
		return Pair.of(getLicenseFeature(), getTypeName());
	}

	/** Input goes through the USB connection (getInputController), not through an agent. */
	@Override
	public final BaseDevice getAgent() {
		return null;
	}

	@Override
	public final InputDevice getLogWriter() {
		// Always null, because getAgent returns null.
		return getAgent();
	}

	@Override
	public final InetAddress getIpAddress() {
		throw new InternalException(null, "Cannot retrieve the local WiFi address for this device", "OPERATION_FAILURE");
	}

	/** Online while open, ready or of unknown state. */
	@Override
	public final boolean isRooted() {
		return isRemoteOnly();
	}

	@Override
	public final boolean isCloudDevice() {
		return false;
	}

	/** Attached over USB to this machine. */
	@Override
	public final boolean isLocal() {
		return true;
	}

	/** Reconnects to the device. */
	@Override
	public final void reboot() {
		// Only builds a new connection when none exists; an open connection is left as it is.
		reconnect();
	}

	@Override
	public final ViewNode getLastImage() {
		throw new InternalException(null, "Non instrumented dump is not supported for this device",
				InternalException.USER_INPUT_ERROR);
	}

}
