/*
 * Rewrites @nodeName in the original XPath twice, once as an upper-cased local-name() and once as
 * plain local-name(), and joins both with the XPath union operator.
 */
package com.torlelin.image.agent.appium.backend.context;

import java.util.regex.Pattern;

class NodeNameCaseTransformer implements XPathTransformer {
  private final Pattern pattern = Pattern.compile("(@nodeName)");

  @Override
  public String transform(String xpath) {
    String ret = STXPathTransformers.replaceGroups(xpath, pattern,
        g -> "translate(local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')");
    String retSlash = STXPathTransformers.replaceGroups(xpath, pattern, g -> "local-name()");
    return ret + " | " + retSlash;
  }
}
