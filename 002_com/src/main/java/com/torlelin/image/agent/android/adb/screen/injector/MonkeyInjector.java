/*
 * Drives an Android device through a MyMonkeyDevice for touches, drags, key presses, text and
 * shell commands. Nearly every operation first calls initMonkey(false), which builds the device on
 * a MonkeyInitThread only when it is not yet marked ready. touch, drag, key presses and wake retry
 * once after a forced re-init when the first call throws. injectText parses a brace token syntax
 * into Android key codes and presses each one with optional shift, hold and gap timing. close
 * disposes the device once.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.ddmlib.IDevice;
import com.android.monkeyrunner.MonkeyManager;
import com.android.monkeyrunner.MyMonkeyDevice;
import com.android.monkeyrunner.a;
import com.android.monkeyrunner.adb.LinearInterpolator;
import com.torlelin.device.AbstractAndroidDevice;
import com.torlelin.device.SocketFactory2;
import com.torlelin.image.agent.android.adb.screen.ui.WidgetValue;
import com.torlelin.recorder.SpecialKey;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;

import org.apache.log4j.Logger;
import org.openqa.selenium.WebElement;

public class MonkeyInjector extends AbstractScreenInjector {
	static Logger _log = Logger.getLogger(MonkeyInjector.class);
	/**
	 * Package-visible so MonkeyInitThread can replace it; null until the first init assigns it.
	 */
	MyMonkeyDevice					monkey;
	/**
	 * Makes close idempotent: it is set after the first call, and later calls return at once.
	 */
	private boolean				close = false;
	public MonkeyInjector(AbstractAndroidDevice deviceConfig, IDevice device, SocketFactory2 socketFactory) throws IOException {
		super(deviceConfig, device, socketFactory);
		initMonkey(true);
	}
	
	/**
	 * Set only after an init leaves monkey non-null; a forced init clears it first.
	 */
	private boolean monkeyReady = false;
	/**
	 * Blocks the caller for up to 60 s while the thread runs. Success means only that monkey is
	 * non-null after the join; a timeout leaves the thread running. An interrupt while waiting is
	 * rethrown as a RuntimeException.
	 */
	private void initMonkey(boolean force) {
		if (force) {
			monkeyReady = false;
		}
		if (monkeyReady) {
			return;
		}
		Thread thread = new MonkeyInitThread(this, "Init Monkey");
		thread.start();
		try {
			// Wait up to a minute for the init thread to create the monkey device
			thread.join(60000);
			if (monkey == null) {
				throw new RuntimeException("Monkey init timeout");
			}

			monkeyReady = true;

		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public final synchronized void close() {
		if (close) {
			return;
		}
		super.close();
		
		if(monkey != null)
		try {
			monkey.dispose();
		} catch (Throwable e) {
			_log.error("MyMonkeyDevice dispose error:",e);
		}
		
		close = true;
	}

	@Override
	public final void touch(int x, int y, a mode) {
		initMonkey(false);
		try {
			monkey.touch(x, y, mode);
		} catch (Throwable t) {
			initMonkey(true);
			monkey.touch(x, y, mode);
		} 
	}

	@Override
	public final void drag(int steps, int startX, int startY, int endX, int endY, long duration) {
		initMonkey(false);
		if (steps != 0) {
			// The interpolation always uses 10 steps
			long iterationTime = duration / 10;
			MonkeyManager mm = monkey.getManager();
			new LinearInterpolator(10).interpolate(new LinearInterpolator.Point(startX, startY), new LinearInterpolator.Point(endX, endY),
					new DragCallback(this,mm, iterationTime, steps));
		}else {
			try {
				monkey.drag(startX, startY, endX, endY, 10, duration);
			} catch (Throwable t) {
				initMonkey(true);
				monkey.drag(startX, startY, endX, endY, 10, duration);
			} 
		}
	}

	/**
	 * A null key code does nothing. This lets injectText fall through without a press for input
	 * that yields no code, such as the web-back token or an unmatched {keycode_.
	 */
	private void injectKey(a status, String keyCodeString) {
		if (keyCodeString == null) {
			return;
		}
		initMonkey(false);
		_log.debug("Inject: " + keyCodeString + " " + status);
		try {
			monkey.press(keyCodeString, status);
		} catch (Throwable t) {
			initMonkey(true);
			monkey.press(keyCodeString,status);
		} 
	}

	@Override
	public final void injectText(String text, int pressDuration, int gap, boolean checkRemInections) {
		initMonkey(false);
		boolean shift = false;
		boolean delay = false;
		String lcText = text.toLowerCase();
		String keyCodeStr = null;
		boolean cont = false;
		for (int i = 0; i < text.length(); i++) {
			keyCodeStr = null;
			cont = false;
			if (lcText.startsWith("{esc}", i)) {
				delay = true;
				keyCodeStr = "KEYCODE_BACK";
				i += "{esc}".length() - 1; // One is for i++
			} else if (lcText.startsWith("{wake}", i)) {
				try {
					monkey.wake();
				} catch (Exception e) {
					initMonkey(true);
					monkey.wake();
				}
				// cont is set so the press sequence below is skipped; wake sends no key.
				i += "{wake}".length() - 1;
				cont = true;
			} else if (lcText.startsWith("{enter}", i)) {
				delay = true;
				keyCodeStr = "KEYCODE_ENTER";
				i += "{enter}".length() - 1; // One is for i++
			} else if (lcText.startsWith("{f2}", i)) {
				delay = true;
				keyCodeStr = "KEYCODE_MENU";
				i += "{f2}".length() - 1;
			} else if (lcText.startsWith("{pgup}", i)) {
				
				keyCodeStr = "KEYCODE_MENU";
				i += "{pgup}".length() - 1;
			} else if (lcText.startsWith("{home}", i)) {
				delay = true;
				keyCodeStr = "KEYCODE_HOME";
				i += "{home}".length() - 1;
			} else if (lcText.startsWith("+", i) && !lcText.startsWith("+{f2}", i)) {
				shift = true;
				// Shifting will occur on next data.
				continue;
			} else if (lcText.startsWith("{+}", i)) {
				keyCodeStr = "KEYCODE_PLUS";
				i += "{+}".length() - 1;
			} else if (lcText.startsWith("+{f2}", i)) {
				keyCodeStr = "KEYCODE_STAR";
				// Adds 4, the length of "{f2}"; with the loop's i++ this consumes all 5 characters
				// of "+{f2}".
				i += "{f2}".length();
				
			} else if (lcText.startsWith("{pgdn}", i)) {
				keyCodeStr = "KEYCODE_STAR";
				i += "{pgdn}".length() - 1;		
			}else if (lcText.startsWith("{f3}", i)) {
				keyCodeStr = "KEYCODE_CALL";
				i += "{f3}".length() - 1;
			} else if (lcText.startsWith("{f4}", i)) {
				keyCodeStr = "KEYCODE_ENDCALL";
				i += "{f4}".length() - 1;
			} else if (lcText.startsWith("{f5}", i)) {
				delay = true;
				keyCodeStr = "KEYCODE_SEARCH";
				i += "{f5}".length() - 1;
			} else if (lcText.startsWith("{f7}", i)) {
				keyCodeStr = "KEYCODE_POWER";
				i += "{f7}".length() - 1;
			} else if (lcText.startsWith("^{f5}", i)) {
				keyCodeStr = "KEYCODE_VOLUME_UP";
				i += "^{f5}".length() - 1;
			} else if (lcText.startsWith("^{f6}", i)) {
				keyCodeStr = "KEYCODE_VOLUME_DOWN";
				i += "^{f6}".length() - 1;
			} else if (lcText.startsWith("^{f3}", i)) {
				keyCodeStr = "KEYCODE_CAMERA";
				i += "^{f3}".length() - 1;
			} else if (lcText.startsWith("{left}", i)) {
				keyCodeStr = "KEYCODE_DPAD_LEFT";
				i += "{left}".length() - 1;
			} else if (lcText.startsWith(SpecialKey.WEB_BACK.keyText.toLowerCase(), i)) {
				try{				
					 WebElement we = deviceConfig.executeOcr("id","back_button", 0, 2000, null, false,null);
					if(we!= null){
						we.click();				
					}
				}catch(Exception e){}
				i += SpecialKey.WEB_BACK.keyText.length() - 1;
			} else if (lcText.startsWith("{keycode_", i)) {

				// Example: "{keycode_home}" matches, is upper-cased and has its braces stripped to
				// "KEYCODE_HOME", and i advances by 13 of its 14 characters. If no match starts at
				// i, keyCodeStr stays null, so nothing is pressed and only the '{' is consumed.
				Pattern pattern = Pattern.compile("\\{keycode_[^}]*\\}");

				Matcher matcher = pattern.matcher(lcText);

				if (matcher.find(i)) {

					String inputLcString = matcher.group();
					if( matcher.start()==i)	{
						keyCodeStr=inputLcString.toUpperCase();
						
						keyCodeStr=keyCodeStr.substring(1,keyCodeStr.length()-1);
						i+=inputLcString.length()-1;

					}

				}


			} else if (lcText.startsWith("{right}", i)) {
				keyCodeStr = "KEYCODE_DPAD_RIGHT";
				i += "{right}".length() - 1;
			} else if (lcText.startsWith("{up}", i)) {
				keyCodeStr = "KEYCODE_DPAD_UP";
				i += "{up}".length() - 1;
			} else if (lcText.startsWith("{down}", i)) {
				keyCodeStr = "KEYCODE_DPAD_DOWN";
				i += "{down}".length() - 1;
			} else if (lcText.startsWith("{bksp}", i)) {
				keyCodeStr = "KEYCODE_DEL";
				i += "{bksp}".length() - 1;
			} else if (lcText.startsWith("{landscape}", i)) {
				// break ends parsing, so any text after {landscape} or {portrait} is ignored.
				setInjecting(true);
				break;
			} else if (lcText.startsWith("{portrait}", i)) {
				setInjecting(false);
				break;
			} else {
				// A single character is mapped through KeyCodeMapper via a synthetic KeyEvent.
				// Upper-case letters and the listed symbols set shift, so 'A' is sent as shift
				// held around the mapped code.
				char currentChar = text.charAt(i);
				KeyEvent keyEvent = new KeyEvent(new JButton(), 0, -1, -1, -1, currentChar);
				if (Character.isUpperCase(currentChar)) {
					shift = true;
				}
				keyCodeStr = KeyCodeMapper.toKeyCode(keyEvent);
				if (lcText.startsWith("!", i) || lcText.startsWith("#", i) || lcText.startsWith("$", i) || lcText.startsWith("%", i)
						|| lcText.startsWith("^", i) || lcText.startsWith("&", i) || lcText.startsWith("(", i) || lcText.startsWith(")", i)
						|| lcText.startsWith("{", i) || lcText.startsWith("}", i) || lcText.startsWith("~", i) || lcText.startsWith("\"", i)
						|| lcText.startsWith("<", i) || lcText.startsWith(">", i) || lcText.startsWith("?", i) || lcText.startsWith("\"", i)
						|| lcText.startsWith(":", i) || lcText.startsWith("_", i) || lcText.startsWith("|", i)) {
					shift = true;
				}
			}
			if (cont) {
				continue;
			}

			// Shift is pressed before the key and released after it, then cleared, so a prefix or
			// upper-case letter affects exactly one key.
			if (shift) {
				injectKey(a.DOWN, "KEYCODE_SHIFT_RIGHT");
			}
			injectKey(a.DOWN, keyCodeStr);
			if (pressDuration > 0) {
				try {
					Thread.sleep(pressDuration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			injectKey(a.UP, keyCodeStr);
			if (shift) {
				injectKey(a.UP, "KEYCODE_SHIFT_RIGHT");
			}
			shift = false;
			// delay is set by {esc}, {enter}, {f2}, {home} and {f5}, adding one second after those
			// keys before the gap.
			if (delay && i < text.length()) {
				delay = false;
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			if (gap > 0) {
				try {
					Thread.sleep(gap);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public final String executeCommand(String command, int timeOutThshold) {
		initMonkey(false);
		synchronized (device) {
			return monkey.shell(command, timeOutThshold);
		}
	}



	@Override
	public final boolean touchDown(int x, int y) {
		initMonkey(false);
		try {
			return monkey.getManager().touchDown(x, y);
		} catch (IOException e) {
			_log.error("Failed to tuoch down on device at "+x+","+y, e);
			return false;
		}
	}
	
	@Override
	public final boolean touchUp(int x, int y){
		initMonkey(false);
		try {
			
			return monkey.getManager().touchUp(x, y);
		} catch (IOException e) {
			_log.error("Failed to tuoch up on device at "+x+","+y, e);
			return false;
		}
	}
	
	@Override
	public final boolean touchMove(int x, int y){
		initMonkey(false);
		try {
			
			return monkey.getManager().touchMove(x, y);
		} catch (IOException e) {
			_log.error("Failed to tuoch drag on device at "+x+","+y, e);
			return false;
		}
	}

	@Override
	public final boolean tapElement(WidgetValue widgetValue) {
			initMonkey(false);
		try {
			if( widgetValue.defaultValue==null||widgetValue.defaultValue.isEmpty()){
				if(!widgetValue.command.isEmpty()){
					return true;
				}
			}
			if(widgetValue.defaultValue != null && !widgetValue.defaultValue.isEmpty()){
				MonkeyManager mm = monkey.getManager();
				mm.keyDown(widgetValue.defaultValue);
			}
		} catch (IOException e) {
			return false;
		}			
		return true;
	}
	@Override
	public final boolean longPressElement(WidgetValue widgetValue) {
		initMonkey(false);
	try {
		if( widgetValue.defaultValue==null||widgetValue.defaultValue.isEmpty()){
			if(!widgetValue.command.isEmpty()){
				deviceConfig.sendText(widgetValue.command,null,-1,false,-1,-1);
				return true;
			}
		}
		if(widgetValue.defaultValue != null && !widgetValue.defaultValue.isEmpty()){
			MonkeyManager mm = monkey.getManager();
			mm.keyUp(widgetValue.defaultValue);
			}
		
		
	} catch (IOException e) {
		return false;
	}
	
	return true;
}

	@Override
	public final boolean sendKey(KeyEvent keyEvent) {
		initMonkey(false);
		try {
			char keyChar = keyEvent.getKeyChar();
			String textToSend = new String(new char[] { keyChar });
			if (keyChar == '+') {
				textToSend = "{+}";
			}
			deviceConfig.sendText(textToSend,null,-1,false,0,0);
		} catch (Exception e) {
			_log.error("Failed to send KeyType event: ", e);
			return false;
		}
		return true;
	}

	@Override
	public final boolean releaseKey(KeyEvent keyEvent) {
		try {
			injectKey(a.DOWN_AND_UP, KeyCodeMapper.toKeyCode(keyEvent));
		} catch (Exception e) {
			_log.error("Failed to send ActionKeyType event: ", e);
			return false;
		}
		return true;
	}
}
