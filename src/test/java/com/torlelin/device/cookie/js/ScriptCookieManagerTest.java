package com.torlelin.device.cookie.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlelin.device.DummyDevice;

import org.junit.Test;

/**
 * The agent's cookie commands read document.cookie through a script run on the device.
 */
public class ScriptCookieManagerTest {

	static class Page extends DummyDevice {
		String cookies;

		Page(String cookies) {
			super("web-1");
			this.cookies = cookies;
		}

		@Override
		public String getElementText(String context, int index, String script, long timeout) {
			return "result=document.cookie;".equals(script) ? cookies : null;
		}
	}

	@Test
	public void cookiesAreReadWholeAndAPageWithoutCookiesHasNone() {
		// a base64 value ends in padding; a cookie may be set empty
		assertEquals("dXNlcjE=", new ScriptCookieManager(new Page("lang=en; theme=; token=dXNlcjE="), "", 0, 1000).getCookieNamed("token").getValue());
		assertTrue(new ScriptCookieManager(new Page(""), "", 0, 1000).getCookies().isEmpty());
	}

	@Test
	public void valuesAreReadAsAddCookieWroteThem() {
		ScriptCookieManager manager = new ScriptCookieManager(new Page("sum=1+2; rate=50%"), "", 0, 1000);
		assertEquals("1+2", manager.getCookieNamed("sum").getValue());
		assertEquals("50%", manager.getCookieNamed("rate").getValue());
	}
}
