/*
 * Insertion-ordered attribute names whose spelling depends on the uftAddon flag as read when the
 * constructor runs. For example, hint becomes placeholder and class becomes android_class.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.AgentFlags;

import java.util.LinkedHashSet;

final class GenericTextAttributes extends LinkedHashSet<String> {
    GenericTextAttributes(final AttributeNamesMap map) {
        this.add(AgentFlags.uftAddon ? "placeholder" : "hint");
        this.add("text");
        this.add(AgentFlags.uftAddon ? "identifier" : "id");
        this.add(AgentFlags.uftAddon ? "accessibilitylabel" : "contentDescription");
        this.add(AgentFlags.uftAddon ? "android_class" : "class");

    }
}
