/*
 * Maps selectors for the shared web context into XPath or CSS locators. Each selector type fills
 * its own template, and raw XPath goes through the element-name transformer with isWeb set to
 * true. Attribute lookups use the interface default, which maps each attribute to the attribute of
 * the same name.
 */
package com.torlelin.image.agent.appium.backend.context;

public class WebContext extends Context2 implements SelectorStrategy {

    WebContext(ContextType contextType) {
        super(contextType);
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
                // Unlike the iOS web context, this one checks @text rather than
                // @accessibilityLabel for a name.
                return CssOrXPathLocator.ofFormattedXPath("//*[@propName='%s' or @text='%s' or @content-desc='%s']", value, value, value);
            case LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[@text='%s']", value);
            case PARTIAL_LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[contains(@text,'%s')]", value);
            case CSS:
                return CssOrXPathLocator.ofCss(String.format("'%s'", value));
            case XPATH:
                // isWeb is true because this context always works on a web tree.
                return CssOrXPathLocator.ofXPath(STXPathTransformers.transformXPath(true, value));
            default:
                return CssOrXPathLocator.ofLocator(selector);
        }
    }

}
