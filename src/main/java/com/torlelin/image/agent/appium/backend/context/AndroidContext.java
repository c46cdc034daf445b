/*
 * Turns Android selectors and attributes into element attributes and XPath or CSS locators, for
 * both the instrumented and the non-instrumented native context. Each selector type picks one
 * XPath template and fills in the raw selector value. Attribute lookups send the name attribute to
 * the content description and every other attribute to the attribute of the same name.
 */
package com.torlelin.image.agent.appium.backend.context;

/**
 * Handles both the instrumented and non-instrumented variant, as both are
 * essentially the same
 */
public class AndroidContext extends Context2 implements SelectorStrategy {

    AndroidContext(ContextType contextType) {
        super(contextType);
    }

    @Override
    public ElementAttribute forAttribute(Attribute attribute) {
        // Attribute equality ignores case, so "Name" and "name" both take this branch.
        if (Attribute.nameAttr.equals(attribute)) {
            return ElementAttribute.CONTENT_DESC;
        }

        return ElementAttribute.of(attribute.name);
    }

    @Override
    public ElementAttribute getDefaultStrategy() {
        return ElementAttribute.CLASS;
    }

    @Override
    public CssOrXPathLocator buildLocator(Selector selector) {
        String value = selector.value;

        switch (selector.type) {
            case ID:
                // Each %s needs its own argument, so the value is passed once for resource-id and
                // once for id.
                return CssOrXPathLocator.ofFormattedXPath("//*[@resource-id='%s' or @id='%s']", value, value);
            case ACCESSIBILITY_ID:
                return CssOrXPathLocator.ofFormattedXPath("//*[@content-desc='%s']", value);

            case CLASS_NAME:
                return CssOrXPathLocator.ofFormattedXPath("//*[@class='%s']", value);
            case TAG_NAME:
                return CssOrXPathLocator.ofFormattedXPath("//*[@class='%s']", value);

            case NAME:
                return CssOrXPathLocator.ofFormattedXPath("//*[@text='%s' or @content-desc='%s']", value, value);
            case LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[@text='%s']", value);
            case PARTIAL_LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[contains(@text,'%s')]", value);
            case CSS:
                // The CSS value is wrapped in single quotes before it is handed over, so a.b
                // becomes 'a.b'.
                return CssOrXPathLocator.ofCss(String.format("'%s'", value));
            case XPATH:
                // With isWeb false, the XPath is rewritten for a native element tree.
                return CssOrXPathLocator.ofXPath(STXPathTransformers.transformXPath(false, selector.value));
            default:
                // Types with no template here, such as ANDROID_UIAUTOMATOR, are handed on as the
                // selector itself.
                return CssOrXPathLocator.ofLocator(selector);
        }
    }
}
