/*
 * Singleton that evaluates JavaScript with Rhino and has no device behind it. checkSyntax compiles
 * a script and returns the error instead of throwing it. evaluateScript wraps the script through
 * HybridWebElement and runs it in a new standard scope. Each call enters and exits a Rhino Context
 * on the calling thread, and both device methods throw.
 */
package com.torlelin.javascript;

import com.torlelin.device.Device;
import com.torlelin.device.HybridWebElement;

import java.awt.Rectangle;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;

public enum HeadlessJavaScriptUtils implements JavaScriptUtils{
	INSTANCE;
	private Context cx;
	
	HeadlessJavaScriptUtils(){
		cx = Context.enter();
		Context.exit();
	}
	
	public final Exception checkSyntax(String jsScript) {
		Exception syntaxFailureException = null;
		try{
			Context cx = Context.enter();
			// Compiles without running, and returns null when the script parses. Exiting in
			// finally keeps the enter and exit calls paired on the thread.
			cx.compileString(jsScript, "line", 0, null);
		}catch(Exception ex){
			syntaxFailureException = ex;
		}finally{
			Context.exit();
		}
		return syntaxFailureException;
	}

	@Override
	public final String evaluateScript(String script, long timeout) {
		try {
			ScriptableObject scope;
			String jsScript;
			String scriptResult;
			
			jsScript = HybridWebElement.initAndCompressWithJsonResult (script, true, 0.0);
			Context cx = Context.enter();

			scope = cx.initStandardObjects();
			// The result is cast to String, so a script whose value is not a string ends in a
			// ClassCastException.
			scriptResult = (String) cx.evaluateString(scope, jsScript, "line", 1, null);
			
			return scriptResult;
		} finally {
			Context.exit();
		}
	}

	@Override
	public final Rectangle getDeviceLocation() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device location...");
	}

	@Override
	public final Device getDevice() {
		throw new RuntimeException("HeadlessJavaScriptUtils is headless, hence no device...");
	}

}
