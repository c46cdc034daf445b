/*
 * An insertion-ordered set of six generic attribute names. LinkedHashSet keeps this order when
 * iterated and drops any repeated name.
 */
package com.torlelin.image.deviceactions.analyzer;

import java.util.LinkedHashSet;

final class DefaultAttributes extends LinkedHashSet<String> {
    DefaultAttributes(final AttributeNamesMap map) {
        this.add("id");
        this.add("accessibilityLabel");
        this.add("name");
        this.add("text");
        this.add("class");
        this.add("nodeName");
    }
}
