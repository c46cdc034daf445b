/*
 * Renames one attribute in XPath strings by matching "@" followed by the old name and mapping the
 * captured name to the new one.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class AttributeRenameTransformer implements XPathTransformer {
  private final String newName;
  Pattern pattern = null;

  AttributeRenameTransformer(String oldName, String newName) {
    this.newName = newName;
    this.pattern = Pattern.compile(String.format("@(%s)", oldName));
  }

  @Override
  public String transform(String xpath) {
    return STXPathTransformers.replaceGroups(xpath, pattern, group1 -> newName);
  }
}
