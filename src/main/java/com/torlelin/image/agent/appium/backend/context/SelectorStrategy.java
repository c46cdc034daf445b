package com.torlelin.image.agent.appium.backend.context;

/**
 * The contract each context implements: how attributes map to element attributes (by default, the
 * attribute of the same name), which attribute serves as the default strategy, and how a selector
 * becomes a locator.
 */
interface SelectorStrategy {
    default ElementAttribute forAttribute(Attribute attribute) {
        return ElementAttribute.of(attribute.name);
    }

    ElementAttribute getDefaultStrategy();
    CssOrXPathLocator buildLocator(Selector selector);
}
