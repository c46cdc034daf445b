/*
 * Drives the local desktop as a device by starting an external helper executable through a
 * CommandExecutor for each window or input action. Each call passes a flag such as -click,
 * -sendKeys, -winActive or -setPosition plus string arguments, waits for the process and treats a
 * non-zero exit code as failure. Replies come back on the helper's standard output as
 * comma-separated coordinates, hex-encoded titles or key=value lines, and are parsed here into
 * Rectangles and strings. Window geometry readings are combined with the AWT screen size to pull
 * windows back onto the screen. Text is escaped for the helper's brace syntax, and a
 * Robot-and-clipboard path types text locally. Many mobile, web and location members return empty
 * defaults or throw to mark themselves unsupported.
 */
package com.torlelin.image;

import com.torlelin.device.DeviceType;
import com.torlelin.device.MockLocation;
import com.torlelin.device.AppInfo;
import com.torlelin.device.android.ScreenRunMode;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.ArgumentMap;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.Originator;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.utils.OsUtils2;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;

import org.openqa.selenium.WebElement;

public class WindowsDesktopDevice implements DeviceController, ScreenProvider {

	private static Logger log = Logger.getLogger(WindowsDesktopDevice.class
			.getName());

	/**
	 * Builds and starts every helper process; set once in the constructor to a WindowsOperations
	 * and used by all the helper-backed methods.
	 */
	private CommandExecutor commandRunner;

	/**
	 * Lazily created shared instance returned by getInstance.
	 */
	private static WindowsDesktopDevice instance = null;

	/**
	 * Holds the handle parsed from the first field of the most recent waitForZone reply; stays -1
	 * until that succeeds.
	 */
	private int windowHandle = -1;

	/**
	 * Value stored by fingerMove and returned by getFingerCount; starts at 500.
	 */
	private int refreshRate = 500;

	/**
	 * Brace-wrapped key tokens that escapeSendKeys passes through unchanged. Matching is done on
	 * the upper-cased input, so these entries must stay upper case.
	 */
	private final static String[] values = new String[] { "{BACKSPACE}", "{BS}",
			"{BKSP}", "{BREAK}", "{CAPSLOCK}", "{DELETE}", "{DEL}", "{DOWN}",
			"{END}", "{ENTER}", "{ESC}", "{HELP}", "{HOME}", "{INSERT}",
			"{INS}", "{LEFT}", "{NUMLOCK}", "{PGDN}", "{PGUP}", "{PRTSC}",
			"{RIGHT}", "{SCROLLLOCK}", "{TAB}", "{UP}", "{F1}", "{F2}", "{F3}",
			"{F4}", "{F5}", "{F6}", "{F7}", "{F8}", "{F9}", "{F10}", "{F11}",
			"{F12}", "{F13}", "{F14}", "{F15}", "{F16}", "{ADD}", "{SUBTRACT}", "{MULTIPLY}",
			"{DIVIDE}", "{{}", "{}}", "{+}", "{^}", "{%}", "{~}", "{(}", "{)}", "{[}",
            "{]}", "{NUMPAD0}", "{NUMPAD1}", "{NUMPAD2}", "{NUMPAD3}", "{NUMPAD4}", "{NUMPAD5}",
            "{NUMPAD6}", "{NUMPAD7}", "{NUMPAD8}", "{NUMPAD9}"
			};
	
	/**
	 * Shared ASCII encoder behind isAsciiEncodable.
	 */
	static CharsetEncoder asciiEncoder = 
			   Charset.forName("US-ASCII").newEncoder();
	
	/**
	 * Its string form goes into the class= parameter of the MIME type that pasteText puts on the
	 * clipboard.
	 */
	public static final RepresentationClass byteBufferType =
		    new RepresentationClass(ByteBuffer.class);



	/**
	 * The instance is created on the first call and the same object is returned afterwards.
	 */
	public static WindowsDesktopDevice getInstance() {
		if (instance == null) {
			instance = new WindowsDesktopDevice();
		}
		return instance;
	}

	/**
	 * Coordinates are plain screen pixels, so no scaling is applied on either axis.
	 */
	@Override
	public double getScaleX() {
		return 1;
	}

	@Override
	public double getScaleY() {
		return 1;
	}

	protected WindowsDesktopDevice() {
		commandRunner = new WindowsOperations();
	}

	/**
	 * Sends -click to the helper with the target, point, offsets, button and click count. A null
	 * windowName becomes the literal target "desktop". A non-zero exit, and any other exception,
	 * is rethrown as a RuntimeException.
	 */
	@Override
	public void clickElement(String windowName, int x, int y,
			int offsetX, int offsetY, boolean rightclick, int count) {
		try {
			Process process = null;
			process = commandRunner.execute(commandRunner.getExecutablePath(),
					"-click", windowName == null ? "desktop" : windowName,
					Integer.toString(x), Integer.toString(y),
					Integer.toString(offsetX), Integer.toString(offsetY),
					rightclick ? "-right" : "-left",
							Integer.toString(count), "-mouseOver=true");
			if (process.waitFor() != 0) {
				throw new RuntimeException("Click operation failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void clickNode(ViewNode n, int index, String action,
			int durationMillis) {
		// Node-based input has no desktop equivalent, so this reports a USER_INPUT_ERROR instead
		// of acting.
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");

	}

	@Override
	public void sendMultiGesture(int downX, int downY, int upX, int upY, 
			int timeBetweelPressAndFirstMove, int intermediateStops,
			int timeBetweenIntermediateMoves) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");
		
	}

	@Override
	public void sendTouchDown(int x, int y) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");
		
	}

	@Override
	public void sendTouchMove(int x, int y) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");
		
	}

	@Override
	public void sendTouchCancel(int x, int y) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");		
	}

	@Override
	public void touchUp() {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");
		
	}

	@Override
	public synchronized void setTouchPoint(Point location) {
		// The touch-point accessors use the INTERNAL_ERROR category, while the gesture senders
		// above use USER_INPUT_ERROR.
		throw new InternalException(null,
				"This option is not supported on this device", "INTERNAL_ERROR");

	}

	@Override
	public synchronized boolean isTouchDown() {
		throw new InternalException(null,
				"This option is not supported on this device", "INTERNAL_ERROR");

	}

	@Override
	public Point getTouchPoint() {
		throw new InternalException(null,
				"This option is not supported on this device", "INTERNAL_ERROR");

	}

	/**
	 * Lists window titles via -getWindowsTitle. Each output line is the hex form of a title's
	 * UTF-8 bytes and is decoded back with hexToBytes.
	 */
	@Override
	public ArrayList<String> listZoneNames() {
		Process process;
		try {
			process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-getWindowsTitle",
					"dd");
			ArrayList<String> out = new ArrayList<String>();
			InputStream is = process.getInputStream();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					// A line of odd length makes hexToBytes return null; the String constructor
					// then fails, and that failure surfaces as the wrapped RuntimeException.
					byte[] utf8 = hexToBytes(line);
					out.add(new String(utf8, "utf8"));
				}
			} finally {
				is.close();
			}
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null on macOS without starting the helper. Elsewhere it scans the helper's output
	 * for the first line starting with "path=". The literal value "null" maps to null, and errors
	 * are reported and also give null.
	 */
	public String getProcessLocation(String windowName) {
		if (!OsUtils2.isNotMacOs()) {
			return null;
		}
		try {
			Process process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-getProcessLocation",
					windowName);
			InputStream is = process.getInputStream();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				String line;
				while ((line = in.readLine()) != null) {
					if (line.startsWith("path=")) {
						// 5 is the length of the "path=" prefix, so "path=C:\\app.exe" yields
						// "C:\\app.exe".
						String ret = line.substring(5);
						if (ret.equals("null")) {
							return null;
						}
						return ret;
					}
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
		return null;
	}

	/**
	 * Turns each pair of hex digits into one byte. Null input or an odd length returns null, and
	 * an empty string gives an empty array.
	 */
	public static byte[] hexToBytes(String encoded) {
		if (encoded == null) {
			return null;
		}
		int len = encoded.length();
		if (len % 2 != 0) {
			return null;
		}
		int bytes = len / 2;
		byte[] result = new byte[bytes];
		for (int x = 0; x != bytes; x++) {
			int z = Integer.parseInt(
					encoded.substring(x * 2, x * 2 + 2), 16);
			// Folds 128..255 into Java's signed byte range, for example "ff" parses to 255 and is
			// stored as -1. A non-hex pair makes parseInt throw NumberFormatException.
			if (z >= 128) {
				z -= 256;
			}
			result[x] = (byte) z;
		}
		return result;
	}

	/**
	 * Reads the window bounds with -getPosition, returning null when the helper exits non-zero.
	 * Otherwise it expects "x,y,x2,y2" with corner coordinates; trim strips the newline that
	 * readStream appends.
	 */
	private Rectangle getWindowPosition(String windowName) {
		try {
			Process process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-getPosition",
					windowName);
			if (process.waitFor() != 0) {
				return null;
			}
			String out = readStream(process.getInputStream());
			String[] rect = out.split(",");
			int x = Integer.parseInt(rect[0].trim());
			int y = Integer.parseInt(rect[1].trim());
			int x2 = Integer.parseInt(rect[2].trim());
			int y2 = Integer.parseInt(rect[3].trim());
			// Corners become width and height, for example "10,20,110,220" gives a 100x200
			// rectangle at (10,20).
			return new Rectangle(x, y, x2 - x, y2 - y);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * When the window sticks out past any screen edge, it is first moved back with
	 * keepWindowOnScreen. After a 500 ms pause for the move to take effect, the bounds are read
	 * again and clipped to the screen. A window already fully visible is returned as read.
	 */
	@Override
	public Rectangle getZoneRectangle(String windowName) {
		Rectangle r = getWindowPosition(windowName);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		if (r != null && d != null
				&& (r.x < 0 || r.y < 0 || r.x + r.width > d.width
						|| r.y + r.height > d.height)) {
			// The window is partly off-screen: reposition it and read its
			// position again
			keepWindowOnScreen(windowName);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			r = getWindowPosition(windowName);
			return r == null ? null : clampToScreen(r);
		}
		return r;
	}

	@Override
	public boolean isZonePresent(String zoneName) {
		return false;
	}

	/**
	 * Cuts the rectangle to the screen by clipping each corner separately, so a window larger than
	 * the screen shrinks rather than moves. For example, (-10,5,100,50) on a 1920x1080 screen
	 * becomes (0,5,90,50).
	 */
	public static Rectangle clampToScreen(Rectangle r) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		if (r.x < 0 || r.y < 0 || r.x + r.width > d.width
				|| r.y + r.height > d.height) {
			if (r.x < 0 || r.y < 0 || r.x + r.width > d.width
					|| r.y + r.height > d.height) {
				int x1 = r.x;
				int y1 = r.y;
				int x2 = r.x + r.width;
				int y2 = r.y + r.height;
				if (x1 < 0) {
					x1 = 0;
				}
				if (y1 < 0) {
					y1 = 0;
				}
				if (x2 > d.width) {
					x2 = d.width;
				}
				if (y2 > d.height) {
					y2 = d.height;
				}
				r = new Rectangle(x1, y1, x2 - x1, y2 - y1);
			}
		}
		return r;
	}

	/**
	 * Types text into a window through the helper's -sendKeys, after escaping stray braces. With
	 * focus false the extra -noFocus flag is sent.
	 */
	@Override
	public void flickElement(String text, String windowName, int windowID,
			boolean focus, int minimumVisibility, int searchTimeout) {
		try {
			final boolean ascii = isAsciiEncodable(text);
			Process process = null;
			String newWindowName = null;
			int oldWindowID = windowID;
			// A "{title:NAME}" prefix redirects the keys to window NAME. For example, "{title:Save
			// As}file.txt" targets "Save As" with text "file.txt" and window ID -1. The method
			// first waits for that window to become active, and afterwards waits again for the
			// original window and ID.
			if (text.startsWith("{title:")) {
				int i = text.indexOf('}');
				// Without a closing brace after the prefix, the whole text, prefix included, is
				// sent to the original window.
				if (i > 0) {
					newWindowName = windowName;
					windowName = text.substring("{title:".length(), i);
					text = text.substring(i + 1);
					windowID = -1;
					LoggerFactory2.getLogger(getClass()).debug(
							"New title/text: " + windowName + "/" + text);
					waitForZone(windowName, windowID);
					Thread.sleep(500);
				}
			}
			if  (ascii) {
				if (focus) {
					process = commandRunner.execute(
							commandRunner.getExecutablePath(), "-sendKeys", windowName,
							Integer.toString(windowID), escapeSendKeys(text));					
				} else {
					process = commandRunner.execute(
							commandRunner.getExecutablePath(), "-sendKeys", windowName,
							Integer.toString(windowID), escapeSendKeys(text), "-noFocus");						
				}
			} else {
				if (focus) {
					process = commandRunner.execute(
							commandRunner.getExecutablePath(), "-sendKeys", windowName,
							Integer.toString(windowID), escapeSendKeys(text));		
				} else {
					process = commandRunner.execute(
							commandRunner.getExecutablePath(), "-sendKeys", windowName,
							Integer.toString(windowID), escapeSendKeys(text), "-noFocus");		
				}
			}

			if (process.waitFor() != 0) {
				throw new RuntimeException("Click operation failed");
			}
			if (newWindowName != null) {
				waitForZone(newWindowName, oldWindowID);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Types text locally with an AWT Robot. ^, % and + press Ctrl, Alt and Shift, special-key
	 * tokens press their key code, and other characters are buffered. Buffered text is pasted
	 * through the clipboard before any modifier or special key so that the order is kept.
	 */
	private void typeKeys(String text) throws AWTException, InterruptedException {
		StringBuffer trim = new StringBuffer();
		Robot rb = new Robot();
		boolean ctrl = false;
		boolean shift = false;
		boolean alt = false;
		
	
		int i = 0;
		while (i < text.length()) {

			if (text.charAt(i) == '^') {
				
				if (trim.length() > 0) {
					pasteText(trim.toString(), rb);		
					trim = new StringBuffer();
				}
				
				Thread.sleep(150);
				rb.keyPress(KeyEvent.VK_CONTROL);
				ctrl = true;
				i++;
				continue;
			} else if (text.charAt(i) == '%') {
				if (trim.length() > 0) {
					pasteText(trim.toString(), rb);		
					trim = new StringBuffer();
				}
				
				Thread.sleep(150);
				rb.keyPress(KeyEvent.VK_ALT);
				alt = true;
				i++;
				continue;
			} else if (text.charAt(i) == '+') {
				if (trim.length() > 0) {
					pasteText(trim.toString(), rb);		
					trim = new StringBuffer();
				}
				
				Thread.sleep(150);
				rb.keyPress(KeyEvent.VK_SHIFT);
				shift = true;
				i++;
				continue;
			} else {
				
				
				
				SpecialKey k = SpecialKey.findSpecialKeyAt(text, i);
				if (k != null) {
					if (trim.length() > 0) {
						pasteText(trim.toString(), rb);	
						trim = new StringBuffer();
					}
					pressAndReleaseKey(k.keyCode, rb);
					i = i + k.text.length();
				} else {
					
					// While a modifier is held, the character is sent as a key code instead.
					// Upper-casing maps a letter to its KeyEvent VK code, so "^a" presses Ctrl+A.
					if (shift || ctrl || alt) {
						pressAndReleaseKey(java.lang.Character.toUpperCase(text.charAt(i)), rb);
					} else {
						trim.append(text.charAt(i));
					}
					
					i++;
				}
				
				
			}
			// Modifiers last for exactly one following key or character. Any step that did not
			// just press a modifier releases them all.
			releaseModifiers(ctrl, shift, alt, rb);
			ctrl = shift = alt = false;
		}
		
		releaseModifiers(ctrl, shift, alt, rb);
		ctrl = shift = alt = false;
		
			
		if (trim.length() > 0) {
			pasteText(trim.toString(), rb);
			trim = new StringBuffer();
		}

	}
	
	
	/**
	 * Releases only the modifiers flagged as held, with a short pause before each release so the
	 * target application registers the press.
	 */
	private void releaseModifiers(boolean ctrl, boolean shift, boolean alt, Robot rb) throws InterruptedException {
		if (ctrl) {
			Thread.sleep(100);
			rb.keyRelease(KeyEvent.VK_CONTROL);
		}
		if (shift) {
			Thread.sleep(100);
			rb.keyRelease(KeyEvent.VK_SHIFT);	
		}
		if (alt) {
			Thread.sleep(100);
			rb.keyRelease(KeyEvent.VK_ALT);		
		}
	}
	
	/**
	 * Escapes braces that are not part of a known key token so the helper reads them literally.
	 * Tokens from the values table are skipped whole, case-insensitively, so "{enter}" is left as
	 * is.
	 */
	private static String escapeSendKeys(String str) {
		StringBuffer buf = new StringBuffer(str);
		for (int i = 0; i < buf.length(); ++i) {
			boolean matched = false;
			for (String value : values) {
				if (i + value.length() <= buf.length() &&
					buf.substring(i, i + value.length()).toUpperCase().equals(value)) {
					// Jumps to the token's last character; the loop's ++ then moves past it.
					i = i + value.length() - 1;
					matched = true;
					break;
				}
			}
			// Braces that are not part of a known key are escaped
			if (!matched) {
				if (buf.charAt(i) == '}') {
					buf.replace(i, i + 1, "{}}");
					// The replacement is three characters long, so adding 2 plus the loop's ++
					// steps past all of it. For example, "a{b" becomes "a{{}b", and "{}" becomes
					// "{{}{}}".
					i += 2;
				} else if (buf.charAt(i) == '{') {
					buf.replace(i, i + 1, "{{}");
					i += 2;
				}
			}
		}
		return buf.toString();
	}

	/**
	 * Activates the window with -winActive and the given index. It expects exactly five
	 * comma-separated fields: handle, x, y, x2, y2. For example, "12,10,20,110,220" stores handle
	 * 12 and returns a 100x200 rectangle at (10,20). Any other count, or a non-zero exit, throws.
	 */
	@Override
	public Rectangle waitForZone(String windowName, int index) {
		log.info("Win active " + windowName);
		try {
			Process process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-winActive",
					windowName, Integer.toString(index));
			if (process.waitFor() != 0 && process.exitValue() != 0) {
				throw new RuntimeException("winActive operation fail");
			}
			String out = readStream(process.getInputStream());
			String[] rect = out.split(",");
			if (rect.length != 5) {
				throw new RuntimeException(
						"Could not parse winActive output: " + out);
			}
			windowHandle = Integer.parseInt(rect[0].trim());
			int x = Integer.parseInt(rect[1].trim());
			int y = Integer.parseInt(rect[2].trim());
			int x2 = Integer.parseInt(rect[3].trim());
			int y2 = Integer.parseInt(rect[4].trim());
			return new Rectangle(x, y, x2 - x, y2 - y);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A new DesktopScreenCapture is made for every capture, so nothing is cached between frames.
	 */
	public DeviceScreen getScreenCapture(boolean isMirror) {
		DesktopScreenCapture capture = new DesktopScreenCapture();
		return capture.capture(isMirror);
	}

	/**
	 * x2 and y2 are right and bottom edges rather than sizes. Zero means the screen edge and a
	 * negative value counts back from it, so on a 1920-wide screen x2=-100 becomes 1820. The
	 * helper receives -setPosition with x, y, width and height.
	 */
	@Override
	public void setZoneRectangle(String windowName, int x, int y, int x2, int y2) {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		if (x2 == 0) {
			x2 = d.width;
		} else if (x2 < 0) {
			x2 = d.width + x2;
		}
		if (y2 == 0) {
			y2 = d.height;
		} else if (y2 < 0) {
			y2 = d.height + y2;
		}
		try {
			Process process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-setPosition",
					windowName, Integer.toString(x), Integer.toString(y),
					Integer.toString(x2 - x), Integer.toString(y2 - y));
			if (process.waitFor() != 0) {
				throw new RuntimeException("Click operation failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void setApplicationTitle(String applicationTitle) {

	}

	@Override
	public boolean accept(String applicationTitle) {
		return false;
	}

	/**
	 * Reposition window so that it lies within the screen. A window that
	 * starts left of or above the screen is moved to the screen edge; edges
	 * beyond the right or bottom of the screen are cut to the screen size.
	 * 
	 * @param windowName
	 *            The name of the window to reposition
	 * @return True if the window needed to be repositioned, False otherwise
	 */
	public boolean keepWindowOnScreen(String windowName) {
		// pos comes straight from getWindowPosition, so this relies on the helper reporting a
		// position for the window.
		Rectangle pos = getWindowPosition(windowName);
		Dimension scSize = Toolkit.getDefaultToolkit().getScreenSize();

		boolean moved = false;

		int x = pos.x;
		int y = pos.y;
		int x2 = pos.x + pos.width;
		int y2 = pos.y + pos.height;

		// Ensure all corners are on screen
		if (x < 0) {
			moved = true;
			x2 += -x;
			x = 0;
		}

		if (y < 0) {
			moved = true;
			y2 += -y;
			y = 0;
		}

		if (x2 > scSize.width) {
			moved = true;
			x2 = scSize.width;
		}

		if (y2 > scSize.height) {
			moved = true;
			y2 = scSize.height;
		}

		// Only a window that had an edge off-screen is resized through setZoneRectangle, which
		// takes edges, not sizes.
		if (moved) {
			setZoneRectangle(windowName, x, y, x2, y2);
			return true;
		}

		return false;
	}

	/**
	 * Sends -dnd with the start and end points; finger and the press delay are not passed to the
	 * helper.
	 */
	@Override
	public void drag(int finger, int x, int y, int x2, int y2,
			long delayBetweelPressAndFirstMove) {
		try {
			Process process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-dnd",
					Integer.toString(x), Integer.toString(y),
					Integer.toString(x2), Integer.toString(y2));
			if (process.waitFor() != 0) {
				throw new RuntimeException("Drag operation failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Collects every line with a "\n" after each, using the platform default charset. An
	 * IOException is reported and whatever was read so far is returned. The stream is closed in
	 * all cases.
	 */
	public static String readStream(InputStream is) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			ErrorReporter.getInstance().report(e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				ErrorReporter.getInstance().report(e);
			}
		}

		return sb.toString();

	}

	@Override
	public Rectangle getScreenRectangle() {
		// The zone for the whole screen always starts at the origin with the AWT screen size.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		return new Rectangle(0, 0, d.width, d.height);
	}

	@Override
	public Screen getScreenInFullQuality() {
		throw new RuntimeException("This method is not supported on this device.");
	}

	/**
	 * Sends -maximize with the window name and index, and throws when the helper exits non-zero.
	 */
	@Override
	public void selectElement(String windowName, int index) {
		try {
			Process process = commandRunner.execute(
					commandRunner.getExecutablePath(), "-maximize", windowName,
					Integer.toString(index));
			if (process.waitFor() != 0
					&& process.exitValue() != 0) {
				throw new RuntimeException("Maximize operation failed");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}

	public static boolean isAsciiEncodable(String text) {
		return asciiEncoder.canEncode(text);
	}

	/**
	 * Puts the text on the system clipboard, then presses Ctrl+V with 150 ms pauses between steps
	 * so the target has time to read the clipboard.
	 */
	private void pasteText(String text, Robot rb) throws InterruptedException {
		final int ctrlKey = KeyEvent.VK_CONTROL; 
		setClipboardContents("text/plain", "UTF-8", byteBufferType, text);
		Thread.sleep(150);
		rb.keyPress(ctrlKey);
		pressAndReleaseKey(KeyEvent.VK_V, rb);
		Thread.sleep(150);
		rb.keyRelease(ctrlKey);
	}

	/**
	 * Pauses before both press and release so consecutive keys are not merged by the receiving
	 * application.
	 */
	private void pressAndReleaseKey(int v, Robot rb)
			throws InterruptedException {
		Thread.sleep(150);
		rb.keyPress(v);
		Thread.sleep(150);
		rb.keyRelease(v);
	}
	
	/**
	 * Builds a MIME type string like "text/plain; charset=UTF-8; class=..." and installs a
	 * TextTransferable as both the clipboard contents and its owner.
	 */
	public static void setClipboardContents(String mimeType, String charSet, RepresentationClass type, CharSequence text) {
	    String strType = mimeType + "; charset=" + charSet + "; class=" + type;
	    TextTransferable trans = new TextTransferable(strType, text.toString());
	    Toolkit tk = Toolkit.getDefaultToolkit();
	    tk.getSystemClipboard().setContents(trans, trans);
	}

	@Override
	public String getProperty(String name) {
		return null;
	}

	@Override
	public void openDevice() {

	}

	@Override
	public Dimension getScreenDimension() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * Desktop actions report no known originator.
	 */
	@Override
	public Originator getOriginator() {
		return Originator.UNKNOWN;
	}

	@Override
	public boolean waitForBoot(long handle) {
		return false;
	}

	@Override
	public AppInfo getPackageActivityDetail(String args, boolean fromVersionedApplication) {
		return null;
	}

	@Override
	public String getDeviceLog(long flags) {
		return null;
	}

	@Override
	public void clearAllSms() {

	}

	@Override
	public IdentifiedElement getLastResult() {
		return null;
	}

	@Override
	public WebElement findWebElement(String name, String value, int index, long timeout,
			Rectangle zone, boolean visible, Rectangle searchZone) {
		return null;
	}

	@Override
	public void resetWebSession() {

	}

	@Override
	public void setSearchResult(String accoutName, IdentifiedElement specificError) {

	}

	@Override
	public String getCurrentUrl() {
		return null;
	}


	@Override
	public void registerCommandHandler(String variableName,
			ArgumentMap variableDefaultValues) {

	}


	@Override
	public List<WebElement> getWebElements(String name, String value) {
		return null;
	}


	@Override
	public boolean hasPackageActivity(String variableName, boolean isSilent) {
		return false;
	}
	
	
	@Override
	public void closeDevice() {		
	}
	
	@Override
	public void openDeviceSession() {
	}

	@Override
	public void closeDeviceReflection() {
	}

	/**
	 * Reports not connected even though isActive reports true, so callers that check the
	 * connection see this device as offline.
	 */
	@Override
	public boolean isConnected() {
		return false;
	}

	/**
	 * The local desktop is always there to act on.
	 */
	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public DeviceType getDeviceType() {
		return DeviceType.WINDOWS;
	}

	@Override
	public void applicationClearData(String applicationName) {
		
	}

	/**
	 * The application-control members from here on throw a plain RuntimeException instead of the
	 * InternalException used for input.
	 */
	@Override
	public boolean applicationClose(String args) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String setDeviceProperty(String expression, String outputStyle) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public boolean launchApplication(String condition, String errorMessage, int timeoutMs) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String readElement(String args, int silent, long timeoutMs) {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String getElementText(String condition, int index, String errorMessage, long timeoutMs) {
		throw new RuntimeException("This method is not supported on this device.");
	}
	
	@Override
	public void sendElementData(String targetApp, int index, String x, String y, String text,
		long timeoutMs) {
	}
	
	@Override
	public boolean setFlagPair(boolean enabled, boolean verify) {
		return false;
	}

	@Override
	public void clearDeviceLog() {
		throw new RuntimeException("This method is not supported on this device.");
	}

	@Override
	public String openUrl(String url, String type) {
		return null;
	}

	@Override
	public void setRedToBlue(boolean redToBlue) {
	}

	@Override
	public WebElement findWebView(String name, int index, String frame) {
		return null;
	}

	@Override
	public void displayTmpRectangle(Rectangle rectangle) {
	}

	@Override
	public void displayTmpArrow(Point from, Point to, boolean cancel, boolean isCapApp) {
	}

	@Override
	public void displayTmpSight(Point pos, int type, int size) {
	}

	

	@Override
	public String getElementText(WebElement element, int sleepTime, String name, long offsetTimeMiliSec) {
		return null;
	}

	@Override
	public String evaluate(String useDeviceProperty) {
		return null;
	}

	@Override
	public String getElementProperty(String selector, String value) {
		return null;
	}


	@Override
	public void startMonitor(String forceOffValue) {
		
	}


	@Override
	public String getDeviceId() {
		return null;
	}
	
	@Override
	public String getDeviceModel() {
		return null;
	}


	@Override
	public boolean isElementVisible(String audioPath, boolean match, boolean method) {
		return false;
	}


	@Override
	public int countElements(String appName, int operation, String text, String screenshot) {
			return 0;
	}


	@Override
	public int countElementsInRect(String appName, int beforeImage, String afterImage, String contentType, Rectangle region) {
		return 0;
	}


	@Override
	public boolean waitForElement(String hint, long timeoutMs) {
		return false;
	}


	@Override
	public String getDeviceVersion() {
		return null;
	}


	@Override
	public String[] getDeviceLogLines(long flags) {
		
		return null;
	}
	
	
	/**
	 * Always throws, with a message that refers to picker values rather than node paths.
	 */
	@Override
	public String[] getNodePath(ViewNode n, int index) {
		throw new RuntimeException("getPickerValues is not supported on Desktop");
	}


	
	@Override
	public void setMonitorTestState(String state) {
	
		
	}


	@Override
	public ViewNode getDump(CodeLoc dumpOptions, String... args) {
		return null;
	}


	@Override
	public OperationResult performAction(ViewNode etp, ElementOperation actionType,
			String... actionParams) {
		return null;
	}



	@Override
	public void dismissKeyboard() {
	
		
	}

	@Override
	public void setMonitorDuration(long activationTime) {
	
		
	}


	@Override
	public WebElement findHybridElement(String url, int optionalWindowId, String optionalFrame, 
			String optionalObjectName, int optionalWaitForExistenceMs, 
			boolean optionalDisplayError, Rectangle optionalZone, 
			boolean optionalRefreshUrl, boolean optionalHttpAuthenticate) {
		
		return null;
	}

	@Override
	public void setScreenRunMode(ScreenRunMode mode) {

	}

	@Override
	public boolean pinch(boolean isIn, int percent, int duration,
			int optionalFinger2, boolean optionalReverse) {
		// Pinch needs touch input, which the desktop path has no way to send.
		throw new RuntimeException("pinch is not supported on this device");
	}




	@Override
	public int getElementCoordinate(String name, int index, boolean includeHidden) {
		return 0;
	}


	@Override
	public List<WebElement> getWebViews() {
		return null;
	}



	@Override
	public boolean isEmulator() {
		return false;
	}


	@Override
	public OperationResult performWebAction(String args, int findHiddenScrollable,
			int xOffsetPct, WebElement webElement) {
		return null;
	}
	

	@Override
	public ViewNode getDump(DumpOptions dumpOptions) {
		return null;
	}

	@Override
	public boolean waitForIdle(long flags) {
		return false;
	}
	
	@Override
	public boolean isRecording() {
		return false;
	}

	@Override
	public void shake() {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");		
	}

	@Override
	public void setPosition(int quality) {
		// Screen quality cannot be changed here, so the call always throws a USER_INPUT_ERROR.
		throw new InternalException(null,
				"Cannot set the screen quality for this device", "USER_INPUT_ERROR");	
		
	}

	@Override
	public void startActivity(String peerApp, String appValue, String locationMode, String showMyLocation,
			String direction, String speed, String distance, String originGPSLevel,
			boolean switchToPeerApp, long simulationTime) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}

	@Override
	public void fingerDown(int rate) {
		throw new InternalException(null,
				"Cannot set the screen refresh for this device", "USER_INPUT_ERROR");		
	}

	@Override
	public void fingerUp(int frequencyMilliseconds) {
		throw new InternalException(null,
				"Cannot set the screen refresh for this device", "USER_INPUT_ERROR");	
		
	}

	@Override
	public void setMultiTouch(boolean clearFlickField) {
		throw new InternalException(null,
				"Cannot set the flick swipe for this device", "USER_INPUT_ERROR");			
	}

	@Override
	public void fingerMove(int refreshRate) {
		// Only stores the value; nothing else in this class reads it apart from getFingerCount.
		this.refreshRate  = refreshRate;
		
	}

	@Override
	public int getFingerCount() {
		// Returns the value last given to fingerMove, or 500 if it was never called.
		return refreshRate;
	}

	@Override
	public void sendGesture(int downX, int downY, int upX, int upY, int timeBetweelPressAndFirstMove) {
		throw new InternalException(null,
				"Command is not supported for this device", "DEVICE_INTERACTION");				
	}

	@Override
	public void resetLocation() {
		// The location members all throw USER_INPUT_ERROR, so a desktop run cannot mock or read a
		// position.
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");						
	}
	
	@Override
	public MockLocation getLocation() {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}

	@Override
	public void setLocation(MockLocation location) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}

	@Override
	public void clearLocation() {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
		
	}

	@Override
	public List<String> listAppNames() {
		// Delegates with true, and because listInstalledApps always throws, this always throws
		// too.
		return listInstalledApps(true);
	}

	@Override
	public List<String> listInstalledApps(boolean clearQueue) {
		// Uses the DEVICE_INTERACTION category rather than USER_INPUT_ERROR.
		throw new InternalException(null,
				"Command is not supported for this device", "DEVICE_INTERACTION");			
	}

	@Override
	public JComponent getDeviceScreen() {
		return null;
	}

	@Override
	public AppInfo getForegroundPackage() {
		throw new InternalException(null,
				"Command is not supported for this device", "DEVICE_INTERACTION");					
	}
	
	@Override
	public void simulateCapture(String captureName) {
		throw new InternalException(null,
				"Command is not supported for this device", "DEVICE_INTERACTION");					
		
	}

	@Override
	public WebElement findWebView(String set, int findHidden, String scrollableContainer, ViewNode etp) {
		return null;
	}

	@Override
	public boolean isNativeWebView() {
		return false;
	}

	/**
	 * Setting flags is unsupported on this device, and the call throws instead of being ignored.
	 */
	@Override
	public void setBoolean(String key, Boolean val) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
		
	}

	@Override
	public boolean isAppSupported(String param) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}
	
	@Override
	public String getCurrentBrowserTabId() {
		// None of the browser tab members is available on the desktop device; each one throws.
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}

	@Override
	public List<String> getBrowserTabs() {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}

	@Override
	public boolean selectBrowserTab(String tabId) {
		throw new InternalException(null,
				"This option is not supported on this device", "USER_INPUT_ERROR");	
	}

	@Override
	public Screen getScreen(boolean forceLowQuality) {
		// The forceLowQuality flag is passed through as getScreenCapture's isMirror argument.
		return getScreenCapture(forceLowQuality);
	}

}
