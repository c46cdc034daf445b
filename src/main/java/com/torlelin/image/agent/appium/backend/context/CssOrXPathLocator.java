/*
 * Immutable pairing of a selector strategy and its expression, rendered as "css=..." or
 * "xpath=..." and compared by that rendered string.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.Objects;

public class CssOrXPathLocator {
  public final String name;
  public final String value;
  private final SelectorType strategy;

  private CssOrXPathLocator(SelectorType strategy, String arg) {
    this.strategy = strategy;
    this.value = arg;
    // Any strategy other than CSS is labelled "xpath", so ofLocator with a non-CSS selector type
    // also yields the xpath name.
    this.name = strategy == SelectorType.CSS ? "css" : "xpath";
  }

  public String toSelectorString() {
    return name + "=" + value;
  }

  /**
   * The XPath goes through String.format, so a literal percent sign in it must be written as %%.
   */
  static CssOrXPathLocator ofFormattedXPath(String xpathWithFormatters, Object... args) {
    return ofXPath(String.format(xpathWithFormatters, args));
  }

  public static CssOrXPathLocator ofXPath(String value) {
    return new CssOrXPathLocator(SelectorType.XPATH, value);
  }

  static CssOrXPathLocator ofCss(String value) {
    return new CssOrXPathLocator(SelectorType.CSS, value);
  }

  static CssOrXPathLocator ofLocator(Selector selector) {
    return new CssOrXPathLocator(selector.type, selector.value);
  }

  @Override
  public int hashCode() {
    int result = 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (value != null ? value.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    CssOrXPathLocator that = (CssOrXPathLocator) o;

    // Equality uses the rendered string, e.g. ofXPath("//a") equals any other xpath locator whose
    // value is "//a".
    return Objects.equals(toSelectorString(), that.toSelectorString());
  }

}
