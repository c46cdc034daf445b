package com.torlelin.utils.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ScriptEngine2Test {

	@Test(timeout = 30000)
	public void aScriptThatRunsPastItsTimeoutIsStopped() {
		assertEquals("ok", ScriptEngine2.INSTANCE.runJavaScript("var n = 0; for (var i = 0; i < 1000; i++) n++; 'ok'", 1));
		try {
			ScriptEngine2.INSTANCE.runJavaScript("while (true) {}", 1);
			fail("the script ran past its timeout");
		} catch (RuntimeException timedOut) {
			// the caller's time limit ended the script
		}
	}
}
