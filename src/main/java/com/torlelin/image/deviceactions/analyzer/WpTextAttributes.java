/*
 * Three ordered attribute names for the wp platform. The uftAddon flag, read at construction,
 * swaps name and class for identifier and wp_class.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.AgentFlags;

import java.util.LinkedHashSet;

final class WpTextAttributes extends LinkedHashSet<String> {
    WpTextAttributes(final AttributeNamesMap map) {
        this.add(AgentFlags.uftAddon ? "identifier" : "name");
        this.add("text");
        this.add(AgentFlags.uftAddon ? "wp_class" : "class");
    }
}
