/*
 * Maps selectors and attributes for native iOS contexts, where the simpleClassMatch flag and the
 * instrumented flag choose the attribute names. The constructor builds a fixed attribute map, and
 * forAttribute searches it before falling back to a same-named attribute. buildLocator fills an
 * XPath template for each selector type. Raw XPath is rewritten through
 * STXPathTransformers.transformForIos with the same two flags.
 */
package com.torlelin.image.agent.appium.backend.context;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;

class IosNativeContext extends FlaggedContext implements SelectorStrategy {
    /**
     * The map is immutable and built once per instance. The name entry is present only for
     * instrumented contexts.
     */
    private final Map<Attribute, ElementAttribute> attributeStrategies;
    /**
     * This initializer runs after super() has set contextType and simpleClassMatch, so both flags
     * are already valid here. XC_ELEMENT_TYPE is chosen only when neither flag applies, and CLASS
     * is chosen otherwise.
     */
    private final ElementAttribute defaultStrategy =
        !simpleClassMatch && !isInstrumented() ?
            ElementAttribute.XC_ELEMENT_TYPE : ElementAttribute.CLASS;

    IosNativeContext(ContextType contextType, boolean simpleClassMatch) {
        super(contextType, simpleClassMatch);

        // defaultStrategy is already set at this point because field initializers run before the
        // constructor body, so the type attribute maps to the same value that getDefaultStrategy
        // returns.
        ImmutableMap.Builder<Attribute, ElementAttribute> builder =
            new ImmutableMap.Builder<Attribute, ElementAttribute>()
                .put(Attribute.visibleAttr, ElementAttribute.ON_SCREEN)
                .put(Attribute.labelAttr, ElementAttribute.ACCESSIBILITY_LABEL)
                .put(Attribute.typeAttr, this.defaultStrategy);

        // Only instrumented sessions map name to TEXT. Otherwise name falls through to
        // ElementAttribute.of("name").
        if (isInstrumented()) {
            builder.put(Attribute.nameAttr, ElementAttribute.TEXT);
        }
        attributeStrategies = builder.build();
    }

    @Override
    public ElementAttribute forAttribute(Attribute attribute) {
        // The entries are scanned linearly and their names compared without case. Any attribute
        // name with no entry, such as "value", goes to ElementAttribute.of with its own name.
        final Optional<Map.Entry<Attribute, ElementAttribute>> attr =
            attributeStrategies.entrySet().stream()
                .filter(it -> it.getKey().name.equalsIgnoreCase(attribute.name))
                .findFirst();

        return attr.isPresent() ? attr.get().getValue() :
            ElementAttribute.of(attribute.name);
    }

    @Override
    public ElementAttribute getDefaultStrategy() {
        return this.defaultStrategy;
    }

    @Override
    public CssOrXPathLocator buildLocator(Selector selector) {
        String value = selector.value;
        switch (selector.type) {
            case ID:
                // Instrumented trees keep the element name in the text attribute, and other trees
                // keep it in name.
                String nameKey = isInstrumented() ? "text" : "name";
                return CssOrXPathLocator.ofFormattedXPath("//*[" +
                    "@accessibilityLabel='%s' or " +
                    "@placeholder='%s' or " +
                    "@" + nameKey + "='%s' or " +
                    "@label='%s' or " +
                    "@value='%s']",
                    value, value, value, value, value);
            case ACCESSIBILITY_ID:
                // A text match counts only for static-text elements, while the title, label,
                // placeholder and accessibilityLabel attributes match on any element.
                return CssOrXPathLocator.ofFormattedXPath("//*[@title='%s' or " +
                        "@label='%s' or " +
                        "(@XCElementType='XCUIElementTypeStaticText' and @text='%s') or " +
                        "@placeholder='%s' or " +
                        "@accessibilityLabel='%s']",
                    value, value, value, value, value);

            case CLASS_NAME:
                // Simple class matching compares only @class. Otherwise the value may also match
                // the XCUITest element type, for example XCUIElementTypeButton.
                if (simpleClassMatch) {
                    return CssOrXPathLocator.ofFormattedXPath("//*[@class='%s']", value);
                }
                return CssOrXPathLocator.ofFormattedXPath("//*[@class='%s' or @XCElementType='%s']", value, value);
            case TAG_NAME:
                return CssOrXPathLocator.ofFormattedXPath("//*[@class='%s']", value);

            case NAME:
                if (isInstrumented()) {
                    return CssOrXPathLocator.ofFormattedXPath("//*[@text='%s' or @content-desc='%s']", value, value);
                } else {
                    return CssOrXPathLocator.ofFormattedXPath("//*[@name='%s' or @text='%s' or @content-desc='%s' or @accessibilityLabel='%s']", value, value, value, value);
                }
            case LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[@text='%s']", value);
            case PARTIAL_LINK_TEXT:
                return CssOrXPathLocator.ofFormattedXPath("//*[contains(@text,'%s')]", value);
            case CSS:
                return CssOrXPathLocator.ofCss(String.format("'%s'", value));
            case XPATH:
                // The two flags decide which attribute renames the transformer applies, and isWeb
                // is false for this native tree.
                return CssOrXPathLocator.ofXPath(STXPathTransformers.transformForIos(simpleClassMatch, isInstrumented(), false, value));
            default:
                return CssOrXPathLocator.ofLocator(selector);
        }
    }

    /**
     * A new instance rebuilds both the attribute map and the default strategy from the same
     * context type and flag.
     */
    public Context2 copy() {
        return new IosNativeContext(this.contextType, this.simpleClassMatch);
    }

    @Override
    public Object clone() {
        // Delegates to copy instead of super.clone, so the copy goes through the constructor.
        return this.copy();
    }
}
