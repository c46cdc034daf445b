/*
 * Maps selectors for iOS web contexts into XPath or CSS locators. Each selector type gets its own
 * template, and raw XPath goes through the iOS transformer with isWeb set to true. Attribute
 * lookups use the interface default, which maps each attribute to the attribute of the same name.
 */
package com.torlelin.image.agent.appium.backend.context;

class IosWebContext extends FlaggedContext implements SelectorStrategy {
    IosWebContext(ContextType contextType, boolean simpleClassMatch) {
        super(contextType, simpleClassMatch);
    }

    @Override
    public ElementAttribute getDefaultStrategy() {
        // Web elements are identified by their node name.
        return ElementAttribute.NODE_NAME;
    }

    @Override
    public CssOrXPathLocator buildLocator(Selector selector) {
        String value = selector.value;
        switch (selector.type) {
            case ID:
                return CssOrXPathLocator.ofFormattedXPath("//*[@id='%s']", value);
            case ACCESSIBILITY_ID:
                return CssOrXPathLocator.ofFormattedXPath("//*[@content-desc='%s']", value);

            case CLASS_NAME:
                return CssOrXPathLocator.ofFormattedXPath("//*[@class='%s']", value);
            case TAG_NAME:
                // The (?i) prefix makes the tag match ignore case, so "div" finds a node named
                // DIV.
                return CssOrXPathLocator.ofFormattedXPath("//*[cmd:matches(@nodeName,'(?i)%s')]", value);

            case NAME:
                // The name is looked up in three attributes: propName, accessibilityLabel and
                // content-desc.
                return CssOrXPathLocator.ofFormattedXPath("//*[" +
                        "@propName='%s' or " +
                        "@accessibilityLabel='%s' or " +
                        "@content-desc='%s']", value, value, value);
            case LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[@text='%s']", value);
            case PARTIAL_LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[contains(@text,'%s')]", value);
            case CSS:
                return CssOrXPathLocator.ofCss(String.format("'%s'", value));
            case XPATH:
                // With isWeb true, the name and type renames are skipped. Only the element-name
                // rewrite (when simpleClassMatch is set) and the visible rename apply.
                return CssOrXPathLocator.ofXPath(STXPathTransformers.transformForIos(simpleClassMatch, isInstrumented(), true, value));
            default:
                return CssOrXPathLocator.ofLocator(selector);
        }
    }
}
