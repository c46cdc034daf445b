/*
 * Search operations that the text locators call on a search context, in single-element and list
 * forms, for exact and partial text.
 */
package com.google.android.testing.nativedriver.by;

import java.util.List;

import org.openqa.selenium.WebElement;

public interface ElementFinder {
  String TEXT_LOCATOR = "text";

  String PARTIAL_TEXT_LOCATOR = "partial text";

  WebElement findElementByText(String text);

  List<WebElement> findElementsByText(String text);

  WebElement findElementByPartialText(String text);

  List<WebElement> findElementsByPartialText(String text);
}
