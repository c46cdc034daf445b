/*
 * Rewrites each named location step of an XPath into a wildcard step with a predicate on the
 * nodeName or class attribute, handling inner steps first and then the final step.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class ElementNameTransformer implements XPathTransformer {
  private final boolean useNodeName;
  private final String attributeName;

  ElementNameTransformer(boolean useNodeName) {
    this.useNodeName = useNodeName;
    this.attributeName = this.useNodeName ? "nodeName" : "class";
  }

  private String buildPredicate(String groupValue) {
    if (useNodeName) {
      // "." and ".." are self and parent abbreviations, not element names, so they stay as they
      // are.
      if ("..".equals(groupValue) || ".".equals(groupValue)) {   // do not change to *[nodeName=..]
        return groupValue;
      }
      // Example: "Button" becomes *[cmd:matches(@nodeName,'(?i)Button')], where (?i) makes the
      // regex case-insensitive; otherwise *[@class='Button'].
      return String.format("*[cmd:matches(@%s,'(?i)%s')]", attributeName, groupValue);
    } else {
      return "*[@" + attributeName + "='" + groupValue + "']";
    }
  }

  @Override
  public String transform(String xpath) {
    Pattern innerStepPattern = Pattern.compile("\\/+([^\\/*]+?)(?=[\\[\\/])");
    Pattern lastStepPattern = Pattern.compile("\\/([^\\/'*\"]*?)$");
    String ret = STXPathTransformers.replaceGroups(xpath, innerStepPattern, this::buildPredicate);
    // Steps already rewritten contain "*" and quotes, which lastStepPattern excludes, so this
    // second pass does not rewrite them again.
    return STXPathTransformers.replaceGroups(ret, lastStepPattern, this::buildPredicate);
  }
}
