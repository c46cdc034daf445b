package com.torlelin.image.agent.appium.backend.context;

/**
 * The locator kinds a Selector can carry. Each context's buildLocator switches on these to choose
 * a template.
 */
public enum SelectorType {
    NAME,
    CLASS_NAME,
    TAG_NAME,
    ID,
    ACCESSIBILITY_ID,
    LINK_TEXT,
    PARTIAL_LINK_TEXT,
    XPATH,
    CSS,

    ANDROID_UIAUTOMATOR,
    IOS_UIAUTOMATION
}
