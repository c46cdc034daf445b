/*
 * Wraps exact text as a locator. Both lookups cast the given search context to NativeSearchContext
 * and delegate to its exact-text finders.
 */
package com.google.android.testing.nativedriver.by;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

final class ByText extends AndroidBy {

	private String text;

	ByText(final String text) {
		this.text = text;
	}

	/**
	 * The context decides what happens when nothing matches, so this locator adds no not-found
	 * handling of its own.
	 */
	public WebElement findElement(final SearchContext context) {
		return ((NativeSearchContext) context).findByText(text);
	}

	public List<WebElement> findElements(final SearchContext context) {
		return ((NativeSearchContext) context).findAllByText(text);
	}

	@Override
	public String toString() {
		return "AndroidNativeBy.text: " + this.text;
	}
}
