/*
 * Ordered web attribute names. With the uftAddon flag set at construction, id and nodeName become
 * html_id and html_tag, the tag key that isInputElement reads.
 */
package com.torlelin.image.deviceactions.analyzer;

import com.torlelin.config.AgentFlags;

import java.util.LinkedHashSet;

final class WebTextAttributes extends LinkedHashSet<String> {
    WebTextAttributes(final AttributeNamesMap map) {
        this.add(AgentFlags.uftAddon ? "html_id" :"id");
        this.add("name");
        this.add("text");
        this.add("value");
        this.add(AgentFlags.uftAddon ? "html_tag" :"nodeName");
    }
}
