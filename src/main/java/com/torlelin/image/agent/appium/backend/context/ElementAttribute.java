/*
 * Named element attribute whose identity ignores letter case, so of("TEXT") equals the TEXT
 * constant and shares its hash. The constants are ordinary instances made through of, which always
 * creates a new object, so comparisons must use equals rather than ==.
 */
package com.torlelin.image.agent.appium.backend.context;

public class ElementAttribute {
  public static final ElementAttribute ON_SCREEN = of("onScreen");
  public static final ElementAttribute HIDDEN = of("hidden");
  public static final ElementAttribute ACCESSIBILITY_LABEL = of("accessibilityLabel");
  public static final ElementAttribute TEXT = of("text");
  public static final ElementAttribute PLACEHOLDER = of("placeholder");
  public static final ElementAttribute XC_ELEMENT_TYPE = of("XCElementType");
  public static final ElementAttribute CLASS = of("class");
  public static final ElementAttribute NODE_NAME = of("nodeName");
  public static final ElementAttribute CONTENT_DESC = of("content-desc");
  public static final ElementAttribute X = of("x");
  public static final ElementAttribute Y = of("y");
  public static final ElementAttribute WIDTH = of("width");
  public static final ElementAttribute HEIGHT = of("height");
  public static final ElementAttribute ENABLED = of("enabled");
  public static final ElementAttribute SELECTED = of("selected");

  public final String name;

  ElementAttribute(String name) {
    this.name = name;
  }

  public static ElementAttribute of(String name) {
    return new ElementAttribute(name);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ElementAttribute that = (ElementAttribute) o;

    // Case-insensitive match; two null names are equal, while a null and a non-null name are not.
    return name != null ? name.equalsIgnoreCase(that.name) : that.name == null;

  }

  @Override
  public int hashCode() {
    return name != null ? caseFoldedHash(name) : 0;
  }

  /**
   * Hashes each code point after upper- then lower-casing it, mirroring the case folding of
   * equalsIgnoreCase, so "Text" and "TEXT" both hash like "text".
   */
  private static int caseFoldedHash(String s) {
    int h = 0;
    for (int i = 0; i < s.length(); ) {
      int cp = s.codePointAt(i);
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
      i += Character.charCount(cp);
    }
    return h;
  }
}
