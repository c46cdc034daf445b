// Stand-in for com.google.android.testing.nativedriver.a.c, the locator factory of the Android
// NativeDriver client jar (not served by Maven Central; its classes ship under shortened names):
// view locators by class name, by text and by partial text, as Selenium locators.
package com.google.android.testing.nativedriver.a;

import org.openqa.selenium.By;

public final class c {
	private c() {
	}

	/** Views whose class is the given one, e.g. "android.view.View". */
	public static By className(String className) {
		return By.className(className);
	}

	/** Views whose text is the given one. */
	public static By qq(String text) {
		return By.linkText(text);
	}

	/** Views whose text contains the given one. */
	public static By qr(String text) {
		return By.partialLinkText(text);
	}
}
