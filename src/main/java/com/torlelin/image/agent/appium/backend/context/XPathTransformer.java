/*
 * Single-method contract for turning one XPath string into another.
 */
package com.torlelin.image.agent.appium.backend.context;

interface XPathTransformer {
  String transform(String xpath);
}
