/*
 * Wraps a text fragment as a locator. Both lookups cast the search context to NativeSearchContext
 * and let it decide what a partial-text match is.
 */
package com.google.android.testing.nativedriver.by;

import java.util.List;

import org.openqa.selenium.SearchContext;
import org.openqa.selenium.WebElement;

final class ByPartialText extends AndroidBy {

	private String text;

	ByPartialText(final String text) {
		this.text = text;
	}

	/**
	 * Any context that is not a NativeSearchContext fails the cast with ClassCastException.
	 */
	public WebElement findElement(final SearchContext context) {
		return ((NativeSearchContext) context).findByPartialText(this.text);
	}

	public List<WebElement> findElements(final SearchContext context) {
		return ((NativeSearchContext) context).findAllByPartialText(this.text);
	}

	@Override
	public String toString() {
		return "AndroidNativeBy.partialText: " + this.text;
	}
}
