/*
 * Forwards input from the screen injector framework to a UiAutomatorClient. Every override first
 * calls the superclass version, then sends the matching automator command. Release-type touches
 * become clicks, drags become smooth swipes, pointer events go through the synchronous touch
 * calls, and typed text and a few keys go through sendKeys. Pointer handlers report failure as
 * false, drag only logs it, and touch rethrows it.
 */
package com.torlelin.device;

import com.android.monkeyrunner.a;
import com.torlelin.device.android.PortForwarder;
import com.torlelin.image.agent.HardwareKey;
import com.torlelin.image.agent.android.adb.screen.injector.AbstractScreenInjector;

import java.awt.event.KeyEvent;
import java.io.IOException;

import org.apache.log4j.Logger;

public class UiAutomatorScreenInjector extends AbstractScreenInjector {

	private static Logger _log = Logger.getLogger(UiAutomatorScreenInjector.class);

	/**
	 * Client that receives every forwarded command; set once in the constructor.
	 */
	UiAutomatorClient automator;

	public UiAutomatorScreenInjector(AndroidDevice device,
			com.torlelin.device.android.AndroidDevice bridge,
			PortForwarder holder, UiAutomatorClient automatorEx)
			throws IOException {
		super(device, bridge, holder);
		this.automator = automatorEx;
	}

	@Override
	public void touch(int x, int y, a touchType) {
		super.touch(x, y, touchType);
		
			// Only the DOWN_AND_UP and UP touch types click at (x, y); any other type is logged
			// and sends nothing.
			if (touchType == a.DOWN_AND_UP
					|| touchType == a.UP) {
				try {
					automator.click(x, y);
				} catch (Exception err) {
					_log.error("Failed to click", err);
					// Rethrown after logging, unlike in drag and the pointer handlers.
					throw err;
				}
			} else {
				_log.error("Touch down ignored");
			}
		}

	@Override
	public void drag(int x1, int y1, int x2, int y2, int steps, long ms) {
		super.drag(x1, y1, x2, y2, steps, ms);
		try {
			// Passes portrait as true whenever the injector is not in landscape, along with the
			// preferred size.
			automator.swipeSmooth(x1, y1, x2, y2, steps, ms, !isLandscape(),
					getPreferredSize());
		} catch (Exception err) {
			_log.error("Error in swipe", err);
		}
	}

	@Override
	public void onPress(a key, String app, int timeInMs) {
		super.onPress(key, app, timeInMs);
		// Always fails, after the superclass handler has run.
		throw new RuntimeException("Command not supported");
	}

	@Override
	public void onType(String string, int timeInMs, int times, boolean sync) {
		super.onType(string, timeInMs, times, sync);
		String lowercase = string.toLowerCase();
		
		// The prefix check ignores case and ends the handling, so "{Portrait}abc" switches
		// orientation and "abc" is not typed.
		if( lowercase.startsWith("{landscape}" ) ) {
			setLandscape(true);
		}
		else if( lowercase.startsWith("{portrait}" ) ) {
			setLandscape(false);
		}
		else {
			// Any other text is sent as given, with times and sync passed through.
			automator.sendKeys(string, times, sync);
		}
	}

	@Override
	public boolean onPointerDown(int x, int y, boolean sync) {
		super.onPointerDown(x, y, sync);
		try {
			return automator.touchDownSync(x, y, sync);
		} catch (Exception err) {
			_log.error("Failed to touch down", err);
			return false;
		}
	}

	@Override
	public boolean onPointerUp(int x, int y, boolean sync) {
		super.onPointerUp(x, y, sync);
		try {
			return automator.touchUpSync(x, y, sync);
		} catch (Exception err) {
			_log.error("Failed to touch up", err);
			return false;
		}
	}

	@Override
	public boolean onPointerMove(int x, int y, boolean sync) {
		super.onPointerMove(x, y, sync);
		try {
			return automator.touchMoveSync(x, y, sync);
		} catch (Exception err) {
			_log.error("Failed to touch drag", err);
			return false;
		}
	}
	
	@Override
	public boolean onKeyPress(HardwareKey key) {
		super.onKeyPress(key);
		// Hardware keys are not forwarded; false is returned after the superclass call.
		return false;
	}

	@Override
	public boolean onKeyRelease(HardwareKey key) {
		super.onKeyRelease(key);
		return false;
	}

	@Override
	public String keyEventText(KeyEvent event) {
		super.keyEventText(event);
		// The superclass result is discarded and the event's own character is returned.
		return Character.toString(event.getKeyChar());
	}
	@Override
	public boolean onKeyEvent(KeyEvent event) {
		super.onKeyEvent(event);
		try {
			// Alt is consumed without sending anything.
			if( event.getKeyCode() == KeyEvent.VK_ALT ) {
				return true;
			}
			// Enter, Escape, Home and F2 become brace tokens sent with sync true; other keys send
			// nothing but still return true.
			if( event.getKeyCode() == KeyEvent.VK_ENTER ) {
				automator.sendKeys("{enter}" , 0 , true);
			} 
			else if( event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				automator.sendKeys("{esc}" , 0 , true);
			} 
			else if( event.getKeyCode() == KeyEvent.VK_HOME) {
				automator.sendKeys("{home}" , 0 , true);
			} 
			else if( event.getKeyCode() == KeyEvent.VK_F2) {
				automator.sendKeys("{f2}" , 0 , true);
			} 
			return true;
		} catch (Exception err) {
			// Send failures are logged and reported as false.
			_log.error("Failed to send ActionKeyType event: " , err);
			return false;
		}

	}

	
	
	
}
