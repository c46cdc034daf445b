package com.torlelin.image.deviceactions.analyzer;

import imagestudio.ImageStudioApp;

import java.util.LinkedHashSet;

/**
 * Insertion order is the order getAttributeDefs emits; when dX is set the class key becomes
 * "android_class".
 */
final class GenericTextAttributes extends LinkedHashSet<String> {
    GenericTextAttributes(final AttributeNamesMap map) {
        this.add(ImageStudioApp.dX ? "placeholder" : "hint");
        this.add("text");
        this.add(ImageStudioApp.dX ? "identifier" : "id");
        this.add(ImageStudioApp.dX ? "accessibilitylabel" : "contentDescription");
        this.add(ImageStudioApp.dX ? "android_class" : "class");

    }
}
