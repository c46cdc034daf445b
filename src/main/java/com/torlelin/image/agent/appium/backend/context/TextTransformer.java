/*
 * Rewrites @text attribute references in an XPath to the text() node test, through
 * STXPathTransformers.replaceGroups.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class TextTransformer implements  XPathTransformer {
  private final Pattern pattern = Pattern.compile("(@text)");

  @Override
  public String transform(String xpath) {
    // The captured group is ignored, so each matched @text yields the same text() string.
    return STXPathTransformers.replaceGroups(xpath, pattern, group -> "text()");
  }
}
