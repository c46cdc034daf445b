package com.torlelin.image.deviceactions.analyzer;

import imagestudio.ImageStudioApp;

import java.util.LinkedHashSet;

/**
 * Emitted in insertion order; when dX is set the class key becomes "ios_class".
 */
final class IosTextAttributes extends LinkedHashSet<String> {
    IosTextAttributes(final AttributeNamesMap map) {
        this.add("placeholder");
        this.add("text");
        this.add("accessibilityLabel");
        this.add(ImageStudioApp.dX ? "identifier" : "accesibilityIdentifier");
        this.add(ImageStudioApp.dX ? "ios_class" : "class");
    }
}
