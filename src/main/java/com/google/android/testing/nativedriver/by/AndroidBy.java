package com.google.android.testing.nativedriver.by;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import org.openqa.selenium.By;

/**
 * Extensions to WebDriver's By locator strategy that add support for locating native Android
 * elements by their text.
 */
public abstract class AndroidBy extends By {
  /**
   * Only null is rejected here. An empty text is accepted, unlike in byPartialText.
   */
  public static AndroidBy byText(String text) {
    Preconditions.checkNotNull(text);
    return new AndroidTextBy(text);
  }

  /**
   * Locates elements whose text partially matches the given one.
   */
  public static AndroidBy byPartialText(String text) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(text), "text argument must be a non-empty, non-null String.");
    return new AndroidPartialTextBy(text);
  }

}
