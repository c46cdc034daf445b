/*
 * Parses an Appium locator strategy name and value into a typed Selector. XPath values are
 * compiled once to check them, and any leading "xpath=" prefix is removed. The constructor is
 * private, so fromLocator is the only way to create one. Unknown or rejected strategies raise an
 * invalid-selector exception.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class Selector {
    //xpath evaluator is created once and shared.
    private static final XPath xpathEvaluator = XPathFactory.newInstance().newXPath();
    /**
     * The type is fixed at construction and drives every context's buildLocator switch.
     */
    public final SelectorType type;
    public final String value;

    private boolean validated;

    /**
     * Only fromLocator calls this constructor, so every selector comes from a known strategy name.
     */
    private Selector(SelectorType type, String value) {
        this.type = type;

        // Xpath values may be prefixed like that:
        // 'xpath=//XCUIElementTypeButton[@name="OFF"]',
        // so we have to strip it.
        this.value = type == SelectorType.XPATH ? stripXPathPrefix(value) : value;
    }


    private static String stripXPathPrefix(String str) {
        if (str == null) return null;
        int idx = str.indexOf("=");
        if (idx < 0) return str;
        String prefix = str.substring(0, idx).trim();
        if ("xpath".equalsIgnoreCase(prefix)) {
            return str.substring(idx + 1);
        }
        return str;
    }

    /**
     * JAXP XPath objects are not thread-safe, so compiling on the shared evaluator is serialized
     * through synchronized.
     */
    private static synchronized void compileXPath(String by, String xpath) {
        try {
            xpathEvaluator.compile(xpath);
        } catch (XPathExpressionException e) {
            // A compile failure becomes an invalid-selector error that names the strategy and the
            // expression.
            throw STAppiumException.newInvalidSelectorException(by, xpath);
        }
    }

    /**
     * Checks whether the given xpath compiles.
     *
     * @param xpath A xpath selector
     * @return True if the selectors are valid
     */
    public static boolean isValidXPath(String xpath) {
        // Any exception, not only a compile error, makes the result false. The strategy name
        // passed is empty because it is never shown.
        try {
            compileXPath("", xpath);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For example, an XPath selector prints as XPATH='//a'.
     */
    public String toString() {
        return type + "='" + value + "'";
    }

    public static Selector fromLocator(String by, String value) {
        // Strategy names must match exactly, including case and spaces. A null name makes the
        // string switch throw NullPointerException.
        switch (by) {
            case "name":
                return new Selector(SelectorType.NAME, value);
            case "class name":
                return new Selector(SelectorType.CLASS_NAME, value);
            case "tag name":
                return new Selector(SelectorType.TAG_NAME, value);
            case "id":
                return new Selector(SelectorType.ID, value);
            case "accessibility id":
                return new Selector(SelectorType.ACCESSIBILITY_ID, value);
            case "link text":
                return new Selector(SelectorType.LINK_TEXT, value);
            case "partial link text":
                return new Selector(SelectorType.PARTIAL_LINK_TEXT, value);
            case "css selector":
                return new Selector(SelectorType.CSS, value);
            case "xpath":
                // The value is compiled as it was passed, before the constructor strips any
                // prefix.
                compileXPath(by, value);
                return new Selector(SelectorType.XPATH, value);
            case "-android uiautomator":
                return new Selector(SelectorType.ANDROID_UIAUTOMATOR, value);
            case "-ios uiautomation":
                // This strategy is rejected in the same way as an unknown one.
                throw STAppiumException.newInvalidSelectorException(by);
        }

        throw STAppiumException.newInvalidSelectorException(by);
    }

    public boolean isName() {
        return type == SelectorType.NAME;
    }

    public boolean isClassName() {
        return type == SelectorType.CLASS_NAME;
    }

    public boolean isTagName() {
        return type == SelectorType.TAG_NAME;
    }

    public boolean isId() {
        return type == SelectorType.ID;
    }

    public boolean isAccessibilityId() {
        return type == SelectorType.ACCESSIBILITY_ID;
    }

    public boolean isLinkText() {
        return type == SelectorType.LINK_TEXT;
    }

    public boolean isPartialLinkText() {
        return type == SelectorType.PARTIAL_LINK_TEXT;
    }

    public boolean isXPath() {
        return type == SelectorType.XPATH;
    }

    public boolean isCss() {
        return type == SelectorType.CSS;
    }

    public boolean isAndroidUiAutomator() {
        return type == SelectorType.ANDROID_UIAUTOMATOR;
    }

    public boolean isIosUiAutomation() {
        return type == SelectorType.IOS_UIAUTOMATION;
    }
}
