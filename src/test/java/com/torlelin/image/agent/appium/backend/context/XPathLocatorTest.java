package com.torlelin.image.agent.appium.backend.context;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The locators that a find by XPath hands the device, as FindElementCommand asks its context for them. */
public class XPathLocatorTest {

	/** In an instrumented iOS session every use of @name reads the element's text. */
	@Test
	public void iosXPathRenamesEveryUseOfAnAttribute() {
		CssOrXPathLocator locator = Context2.createNativeInstrumented(false).toLocator(
				Selector.fromLocator("xpath", "//*[@name='OK' or @name='Done']"));
		assertEquals("xpath=//*[@text='OK' or @text='Done']", locator.toSelectorString());
	}
}
