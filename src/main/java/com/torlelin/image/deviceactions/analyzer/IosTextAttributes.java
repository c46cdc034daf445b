/*
 * Ordered iOS attribute names. Under the uftAddon flag, read at construction, the identifier and
 * class entries switch to identifier and ios_class.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.AgentFlags;

import java.util.LinkedHashSet;

final class IosTextAttributes extends LinkedHashSet<String> {
    IosTextAttributes(final AttributeNamesMap map) {
        this.add("placeholder");
        this.add("text");
        this.add("accessibilityLabel");
        this.add(AgentFlags.uftAddon ? "identifier" : "accesibilityIdentifier");
        this.add(AgentFlags.uftAddon ? "ios_class" : "class");
    }
}
