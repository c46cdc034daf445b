/*
 * Locator that matches elements by exact text, passing the stored text to the ElementFinder
 * methods of the search context it is given.
 */
package com.google.android.testing.nativedriver.by;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

final class AndroidTextBy extends AndroidBy {
  final String text;

  AndroidTextBy(String text) {
    this.text = text;
  }

  @Override
  public WebElement findElement(SearchContext context) {
    // A context that is not an ElementFinder makes this cast throw ClassCastException.
    return ((ElementFinder) context).findElementByText(text);
  }

  @Override
  public List<WebElement> findElements(SearchContext context) {
    return ((ElementFinder) context).findElementsByText(text);
  }

  @Override
  public String toString() {
    return "AndroidNativeBy.text: " + text;
  }
}
