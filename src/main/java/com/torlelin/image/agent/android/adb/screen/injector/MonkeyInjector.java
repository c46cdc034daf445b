/*
 * Sends touches, drags, key presses, typed text and shell commands to an Android device over a
 * monkey connection; when the device has adb input enabled, taps go through adb "input tap"
 * instead. The event methods first call ensureMonkey, which starts a background init thread and
 * waits up to a minute for monkeyDevice to be set. touch, the zero-startX drag and onPress retry
 * once after a forced reinit when the connection throws. onType parses a key-sequence syntax of
 * braced names into keycodes and calls onPress for each down and up, wrapping shifted characters
 * in a right-shift press. close disposes the monkey device after the superclass closes, and only
 * on the first call.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.monkeyrunner.MonkeyManager;
import com.android.monkeyrunner.MyMonkeyDevice;
import com.android.monkeyrunner.a;
import com.android.monkeyrunner.adb.LinearInterpolator;
import com.torlelin.device.AndroidDevice;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.recorder.SpecialKey;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

/**
 *	Injects events with Monkey (part of Android toolchain)
 */
public class MonkeyInjector extends AbstractScreenInjector{

	static Logger _log = Logger.getLogger(MonkeyInjector.class);
	MyMonkeyDevice monkeyDevice;
	/**
	 * Set once close has finished, so later close calls return at once.
	 */
	boolean close=false;

	public MonkeyInjector(AndroidDevice device, 
									 com.torlelin.device.android.AndroidDevice androidDevice, 
									 com.torlelin.device.android.PortForwarder deviceBridge) throws IOException {
		super(device, androidDevice, deviceBridge);
		ensureMonkey(true);
		
	}

	/**
	 * True after a successful init wait. ensureMonkey(true) clears it to force a new connection.
	 */
	boolean monkeyReady=false;

	private MyMonkeyDevice getMonkeyDevice() {
		return monkeyDevice;
	}
	
	/**
	 * Does nothing when adb input is enabled or a ready connection exists. Otherwise it joins the
	 * init thread for at most 60000 ms and judges success only by monkeyDevice being non-null
	 * afterwards. A timeout or an interrupt reaches the caller of the event method as a
	 * RuntimeException.
	 */
	public void ensureMonkey(boolean force){
		// (re)initializes the monkey device in a background thread unless adb input is used
		if (force)
			monkeyReady=false;
		if (!device.isAdbInputEnabled() && !monkeyReady){
			final MonkeyInitThread thread = new MonkeyInitThread(this, "Init Monkey");
			thread.start();
				
			try {
				thread.join(1*60*1000); // wait for monkey to initialize for max of 1 min
				if (this.monkeyDevice==null)
					throw new RuntimeException("Monkey init timeout");		
				
				monkeyReady = true;
			} catch (InterruptedException e) {	
				throw new RuntimeException(e);
			}
		}
	}
		
	/**
	 * Synchronized, so two concurrent calls cannot both dispose. A dispose failure is logged, and
	 * the instance is still marked closed.
	 */
	@Override
	public synchronized void close() {
		
		if (close) 
			return;
		
		super.close();
		if(getMonkeyDevice() != null)
			try {
				getMonkeyDevice().dispose();
			}catch(Throwable t){
				_log.error("MyMonkeyDevice dispose error:",t);
			}
			
		close = true;
	}
	
	@Override
	public void touch(int x, int y, a type) {
		
		// On the adb path a failure is only logged, and neither the monkey device nor its retry is
		// used.
		if (device.isAdbInputEnabled()) {
			try {
				device.executeCommand("shell", "input", "tap", Integer.toString(x), Integer.toString(y));
			} catch (Exception e) {
				_log.warn("Can not execute adb touch event");
			}
			return;
		}
		
		ensureMonkey(false);
		
		// One retry after a forced reinit. The retry calls only the monkey device, not
		// super.touch, and if it also throws, the exception reaches the caller.
		try{
			super.touch(x, y, type);
			getMonkeyDevice().touch(x, y, type);			
		}catch(Throwable t){
			ensureMonkey(true); // got a bad connection - recover monkey & try again
			getMonkeyDevice().touch(x, y, type);	
		}
		
	}

	@Override
	public void drag(int startX, int startY, int endX, int endY, int steps, long dragTime) {
		super.drag(startX, startY, endX, endY, steps, dragTime);
		
		ensureMonkey(false);
		
		// A nonzero startX selects a stepwise drag: startX becomes the press delay in ms, and the
		// gesture runs from (startY, endX) to (endY, steps). With startX zero, those same four
		// values go to the device's own drag with 10 steps.
		if (startX!=0){ // if startX is zero then do regular drag/swipe
		
			final int totalSteps = 10;
			// dragTime is split across ten steps. For example, dragTime 500 gives 50 ms slept
			// after the start and after each step.
			final long eachMoveTime = dragTime / totalSteps;

			final MonkeyManager monkeyManager = getMonkeyDevice().getManager();

			new LinearInterpolator(totalSteps).interpolate(
					new LinearInterpolator.Point(startY, endX),
					new LinearInterpolator.Point(endY, steps),
					new DragCallback(this, monkeyManager, eachMoveTime, startX));
		} else {
			try{
				getMonkeyDevice().drag(startY, endX, endY, steps, 10, dragTime);			
			}catch(Throwable t){
				ensureMonkey(true); // got a bad connection - recover monkey & try again
				getMonkeyDevice().drag(startY, endX, endY, steps, 10, dragTime);			
			}			
		}
	}

	@Override
	public void onPress(a direction, final String keyCode, int delay) {
		super.onPress(direction, keyCode, delay);
		// A null keycode is dropped here, after the superclass has seen it. This makes unmapped
		// tokens in onType no-ops.
		if (keyCode == null)
			return;
		ensureMonkey(false);
	
		_log.debug("Inject: " + keyCode + " " + direction);
		try {
			getMonkeyDevice().press(keyCode, direction);
		} catch (Throwable e) {
			ensureMonkey(true); // monkey connection was lost - recover & try again
			getMonkeyDevice().press(keyCode, direction);
		}
	}

	public void pressKeyEvent(a direction, KeyEvent keyEvent) {
		onPress(direction, KeycodeMapper.keyEventToKeycode(keyEvent), -1);
	}

	@Override
	public void onType(String keySequence, int downDelay, int pauseInterval, boolean sendUntransformedValues) {
		super.onType(keySequence, downDelay, pauseInterval, sendUntransformedValues);		
		ensureMonkey(false);
		
		// Tokens are matched on the lowercased copy, so brace names ignore case. Plain characters
		// are read from the original keySequence so their case still drives the shift check.
		String str = keySequence.toLowerCase();

		// meta key flag, never set
		boolean isMetaKeyPressed = false;
		// flag indicating if shift must be held for the current key
		// (upper case letters and special characters such as '!')
		boolean special = false;
		// flag indicating a pause after keys such as back, enter, menu, home or search
		boolean pauseAfterKey = false;

		// Each brace branch advances i by the token length minus one, and the loop increment adds
		// the last one. For example, "{enter}" is 7 characters, so i += 6 followed by ++ lands
		// just past it.
		for (int i = 0; i < keySequence.length(); i++) {
			String code = null;
			
			if (str.startsWith("{esc}", i)) {
				code = "KEYCODE_BACK";
				pauseAfterKey = true;
				i += 4;
			} else if (str.startsWith("{wake}",i)) {
				i += 5;
				try{
					getMonkeyDevice().wake();
				}catch(Exception e){
					ensureMonkey(true);
					getMonkeyDevice().wake();
				}
				continue;
			} else if (str.startsWith("{enter}", i)) {
				code = "KEYCODE_ENTER";
				pauseAfterKey = true;
				i += 6;
			} else if (str.startsWith("{f2}", i)) {
				code = "KEYCODE_MENU";
				pauseAfterKey = true;
				i += 3;
			} else if (str.startsWith("{pgup}", i)) {
				code = "KEYCODE_MENU";
				i += 5;
			} else if (str.startsWith("{home}", i)) {
				code = "KEYCODE_HOME";
				pauseAfterKey = true;
				i += 5;
			} else if (str.startsWith("+{f2}", i)) {
				code = "KEYCODE_STAR";
				i += 4;
			} else if (str.startsWith("+", i)) {
				code = "KEYCODE_PLUS";
			} else if (str.startsWith("{+}", i)) {
				code = "KEYCODE_PLUS";
				i += 2;
			} else if (str.startsWith("{pgdn}", i)) {
				code = "KEYCODE_STAR";
				i += 5;
			} else if (str.startsWith("{f3}", i)) {
				code = "KEYCODE_CALL";
				i += 3;
			} else if (str.startsWith("{f4}", i)) {
				code = "KEYCODE_ENDCALL";
				i += 3;
			} else if (str.startsWith("{f5}", i)) {
				code = "KEYCODE_SEARCH";
				pauseAfterKey = true;
				i += 3;
			} else if (str.startsWith("{f7}", i)) {
				code = "KEYCODE_POWER";
				i += 3;
			} else if (str.startsWith("^{f5}", i)) {
				code = "KEYCODE_VOLUME_UP";
				i += 4;
			} else if (str.startsWith("^{f6}", i)) {
				code = "KEYCODE_VOLUME_DOWN";
				i += 4;
			} else if (str.startsWith("^{f3}", i)) {
				code = "KEYCODE_CAMERA";
				i += 4;
			} //left, right, up,	down
			else if (str.startsWith("{left}", i)) {
				code = "KEYCODE_DPAD_LEFT";
				i += 5;
			} else if (str.startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase(), i)) {
				try{
					final WebElement el = device.findWebElement("id", "back_button", 0, 2000L, null, false, null);
					if (el!=null)
						el.click();
				}catch(Exception e){}
				i += SpecialKey.WEB_BACK.keyText.length() - 1;
			} else if (str.startsWith("{keycode_", i)) {
				// A "{keycode_NAME}" token passes through as the uppercased name without braces,
				// so "{keycode_tab}" becomes "KEYCODE_TAB". If the match does not start at i, code
				// stays null and only one character is consumed.
				final Pattern p = Pattern.compile("\\{keycode_.*?\\}");
				final Matcher m = p.matcher(str);
				if (m.find(i)) {
					final String k = m.group();
					if (m.start() == i) {
						code = k.toUpperCase().substring(1, k.length() - 1);
						i += k.length() - 1;
					}
				}
			} else if (str.startsWith("{right}", i)) {
				code = "KEYCODE_DPAD_RIGHT";
				i += 6;
			} else if (str.startsWith("{up}", i)) {
				code = "KEYCODE_DPAD_UP";
				i += 3;
			} else if (str.startsWith("{down}", i)) {
				code = "KEYCODE_DPAD_DOWN";
				i += 5;
			} else if (str.startsWith("{bksp}", i)) {
				code = "KEYCODE_DEL";
				i += 5;
				
			} else if (str.startsWith("{landscape}",i)){
				i+=11;
				setEnabled(true);
				return;
			} else if (str.startsWith("{portrait}",i)){
				i+=10;
				setEnabled(false);
				return;
			} else {
				// A plain character is mapped through a synthetic KeyEvent that carries only the
				// char. Uppercase letters and the punctuation listed below set special, so right
				// shift is held around the key.
				char ch = keySequence.charAt(i);
				JButton btn = new JButton();
				KeyEvent keyEvent = new KeyEvent(btn, 0, -1, -1, -1, ch);
				special = Character.isUpperCase(ch);
				code = KeycodeMapper.keyEventToKeycode(keyEvent);
				if (str.startsWith("!", i)
					|| str.startsWith("#", i)
					|| str.startsWith("$", i)
					|| str.startsWith("%", i)
					|| str.startsWith("^", i)
					|| str.startsWith("&", i)
					|| str.startsWith("(", i)
					|| str.startsWith(")", i)
					|| str.startsWith("{", i)
					|| str.startsWith("}", i)
					|| str.startsWith("~", i)
					|| str.startsWith("\"", i)
					|| str.startsWith("<", i)
					|| str.startsWith(">", i)
					|| str.startsWith("?", i)
					|| str.startsWith("\"", i)
					|| str.startsWith(":", i)
					|| str.startsWith("_", i)
					|| str.startsWith("|", i)) {
					special = true;
				}
			}
			// press meta key, if needed
			if (isMetaKeyPressed) {
				onPress(a.DOWN, "KEYCODE_ALT_LEFT", -1);
			}
			boolean isShiftPressed = false;
			if (special) {
				if (isShiftPressed) {
					getMonkeyDevice().shell("input keyevent 59", 5000);
				} else {
					onPress(a.DOWN, "KEYCODE_SHIFT_RIGHT", -1);
				}
			}
			// press key physically
			onPress(a.DOWN, code, -1);

			// keep the key down for the requested delay
			if (downDelay > 0) {
				try {
					Thread.sleep(downDelay);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// release physical key
			onPress(a.UP, code, -1);

			if (special && !isShiftPressed) {
				onPress(a.UP, "KEYCODE_SHIFT_RIGHT", -1);
			}
			// release meta key, if needed
			if (isMetaKeyPressed) {
				onPress(a.UP, "KEYCODE_ALT_LEFT", -1);
			}

			// sleep for 1 second once one of the pausing keys has been typed
			if (pauseAfterKey && i < keySequence.length()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// sleep fails, but still continue.
				}
			}

			// The flags are reset for each token, so shift or the pause never carries over to the
			// next character.
			special = false;
			isMetaKeyPressed = false;
			pauseAfterKey = false;

			// pause between key events sequence
			if (pauseInterval > 0) {
				try {
					Thread.sleep(pauseInterval);
				} catch (InterruptedException e) {
				}
			}
		}	
	}

	@Override
	public String executeShellCommand(String command, int timeout) {
		ensureMonkey(false);
		// Commands from different threads run one at a time while holding the androidDevice lock.
		synchronized (androidDevice) {
			return getMonkeyDevice().shell(command, timeout);
		}
	}
	
	@Override
	public boolean onPointerDown(int x, int y, boolean update) {
		
		super.onPointerDown(x, y, update);
		ensureMonkey(false);
		
		// Returns the manager's own success flag. An IOException is logged and reported as false,
		// with no retry.
		try {
			return getMonkeyDevice().getManager().touchDown(x, y);
		} catch (IOException e) {
			_log.error("Failed to touch down on device at " + x + "," + y, e);
			return false;
		}
		
	}

	@Override
	public boolean onPointerUp(int x, int y, boolean update) {
		
		super.onPointerUp(x, y, update);
		ensureMonkey(false);
		
		try {
			return getMonkeyDevice().getManager().touchUp(x, y);
		} catch (IOException e) {
			_log.error("Failed to touch up on device at " + x + "," + y, e);
			return false;
		}
	}
	
	@Override
	public boolean onPointerMove(int x, int y, boolean update) {
		
		super.onPointerMove(x, y, update);
		ensureMonkey(false);
		
		try {
			// Same contract as onPointerDown: the manager's result, or false after a logged
			// IOException.
			return getMonkeyDevice().getManager().touchMove(x, y);
		} catch (IOException e) {
			_log.error("Failed to touch drag on device at " + x + "," + y, e);
			return false;
		}
	}

	@Override
	public boolean onKeyPress(HardwareKey k) {
		
		super.onKeyPress(k);
		ensureMonkey(false);
		
		try {
			// A hardware key without a default value cannot be sent and returns false. An I/O
			// failure also returns false, without logging.
			if (k.getDefaultValue() != null && !k.getDefaultValue().isEmpty()) {
				getMonkeyDevice().getManager().keyDown(k.getDefaultValue());
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyRelease(HardwareKey k) {
		
		super.onKeyRelease(k);		
		ensureMonkey(false);
		
		try {
			if (k.getDefaultValue() != null && !k.getDefaultValue().isEmpty()) {
				getMonkeyDevice().getManager().keyUp(k.getDefaultValue());
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	@Override
	public String keyEventText(KeyEvent keyEvent) {
		
		super.keyEventText(keyEvent);
		ensureMonkey(false);
		
		char ch = keyEvent.getKeyChar();
		// "+" is escaped as "{+}" so that, when this text is replayed through onType, it cannot
		// join a following "{f2}" into the star key.
		if (ch == '+')
			return "{+}";
		return new String(new char[] { ch });
	}

  @Override
  public boolean onKeyEvent(KeyEvent keyEvent) {
  	
  	super.onKeyEvent(keyEvent);
  	
    try {
      // Goes through pressKeyEvent and onPress with delay -1, so a character with no keycode is
      // silently skipped and still returns true.
      pressKeyEvent(a.DOWN_AND_UP, keyEvent);
    } catch (Exception e) {
    	_log.error("Failed to send ActionKeyType event: ", e);
      return false;
    }
    return true;
  }
	
	
}
