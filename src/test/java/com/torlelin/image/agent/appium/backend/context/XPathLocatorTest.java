package com.torlelin.image.agent.appium.backend.context;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The locators that a find by XPath hands the device, as FindElementCommand asks its context for them. */
public class XPathLocatorTest {

	/** Each step of an Android XPath becomes a match on its class, steps that follow one another too. */
	@Test
	public void androidXPathMatchesEveryStepByItsClass() {
		CssOrXPathLocator locator = Context2.nativeNonInstrumentedContext.toLocator(
				Selector.fromLocator("xpath", "/hierarchy/android.widget.FrameLayout/android.widget.LinearLayout/android.widget.Button"));
		assertEquals("xpath=/*[@class='hierarchy']/*[@class='android.widget.FrameLayout']/*[@class='android.widget.LinearLayout']/*[@class='android.widget.Button']",
				locator.toSelectorString());
	}

	/** In an instrumented iOS session every use of @name reads the element's text. */
	@Test
	public void iosXPathRenamesEveryUseOfAnAttribute() {
		CssOrXPathLocator locator = Context2.createNativeInstrumented(false).toLocator(
				Selector.fromLocator("xpath", "//*[@name='OK' or @name='Done']"));
		assertEquals("xpath=//*[@text='OK' or @text='Done']", locator.toSelectorString());
	}
}
