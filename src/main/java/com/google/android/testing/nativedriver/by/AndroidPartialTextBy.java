/*
 * Locator that finds elements whose text partially matches a stored string, by handing the search
 * to the given context, which must implement ElementFinder.
 */
package com.google.android.testing.nativedriver.by;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

final class AndroidPartialTextBy extends AndroidBy {
    final String text;

    AndroidPartialTextBy(String text) {
        this.text = text;
    }

    @Override
    public WebElement findElement(SearchContext context) {
        // If the context does not implement ElementFinder, this cast throws ClassCastException,
        // and findElements fails the same way.
        return ((ElementFinder) context).findElementByPartialText(text);
    }

    @Override
    public List<WebElement> findElements(SearchContext context) {
        return ((ElementFinder) context).findElementsByPartialText(text);
    }

    @Override
    public String toString() {
        return "AndroidNativeBy.partialText: " + text;
    }
}
