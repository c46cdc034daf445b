/*
 * Runs scripts in Rhino with no device behind them. It can check a script for syntax errors, or
 * wrap a script through HybridWebElement and evaluate it to a string. The device and location
 * queries throw, and the script context is always empty.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

/**
 * Enum singleton; each call enters and exits its own Rhino context on the calling thread.
 */
public enum HeadlessJavaScriptEngine implements JavaScriptUtils {
	INSTANCE;

	private Context context = Context.enter();
	{
		Context.exit();
	}

	public boolean validateScript(String scriptText) {
		return getSyntexException(scriptText) == null;
	}

	/**
	 * Returns the compile exception, or null when the script compiles. The finally block exits the
	 * context on both paths, so every enter is matched by an exit.
	 */
	public Exception getSyntexException(String scriptText) {
		try {
			Context context = Context.enter();
			context.compileString(scriptText, "line", 0, null);
		} catch (Exception e) {
			return e;
		} finally {
			Context.exit();
		}
		return null;
	}

	@Override
	public String evaluateScript(String script, long timeout) {
		try {
			script = HybridWebElement.initAndCompressWithJsonResult(script, true, 0);
			Context context = Context.enter();
			ScriptableObject scriptable = context.initStandardObjects();
			// The cast requires the wrapped script to produce a string; any other result type
			// throws ClassCastException.
			return (String) context.evaluateString(scriptable, script, "line", 1, null);
		} finally {
			Context.exit();
		}
	}

	@Override
	public Rectangle getDeviceLocation() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device location...");
	}

	@Override
	public Device getDevice() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device...");
	}

	public Map<String, String> getScriptContext() {
		return Collections.emptyMap();
	}
}
