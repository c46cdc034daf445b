/*
 * Lookups a search context must offer for the text locators, each as a single-result and an
 * all-matches form, for exact and partial text.
 */
package com.google.android.testing.nativedriver.by;

import java.util.List;

import org.openqa.selenium.WebElement;

public interface NativeSearchContext {

	WebElement findByText(String text);

	List<WebElement> findAllByText(String text);

	WebElement findByPartialText(String text);

	List<WebElement> findAllByPartialText(String text);

}
