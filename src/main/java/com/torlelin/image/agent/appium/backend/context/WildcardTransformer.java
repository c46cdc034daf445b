/*
 * Replaces each named location step equal to XCUIElementTypeOther, ignoring case, with the "*"
 * wildcard and leaves every other step unchanged, using the same inner-then-last step patterns as
 * the element-name rewriter.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class WildcardTransformer implements XPathTransformer {
  private String wildcardIfOther(String groupValue) {
    if ("XCUIElementTypeOther".equalsIgnoreCase(groupValue)) {
      return "*";
    }
    return groupValue;
  }

  @Override
  public String transform(String xpath) {
    Pattern innerStepPattern = Pattern.compile("\\/+([^\\/*]+?)(?=[\\[\\/])");
    Pattern lastStepPattern = Pattern.compile("\\/([^\\/'*\"]*?)$");
    String ret = STXPathTransformers.replaceGroups(xpath, innerStepPattern, this::wildcardIfOther);
    return STXPathTransformers.replaceGroups(ret, lastStepPattern, this::wildcardIfOther);
  }

}
