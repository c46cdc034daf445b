package com.torlelin.image.deviceactions.analyzer;

import imagestudio.ImageStudioApp;

import java.util.LinkedHashSet;

/**
 * Only the name and class keys switch when dX is set.
 */
final class WpTextAttributes extends LinkedHashSet<String> {
    WpTextAttributes(final AttributeNamesMap map) {
        this.add(ImageStudioApp.dX ? "identifier" : "name");
        this.add("text");
        this.add(ImageStudioApp.dX ? "wp_class" : "class");
    }
}
