/*
 * Buffers key/value pairs per section key, keeping the first value given for each key, and later
 * pushes one section's pairs to the controller in insertion order.
 */
package com.torlelin.image.agent;

import java.util.LinkedHashMap;

/**
 * Collects property values in groups and applies a group
 * through the controller when asked, then discards it.
 */
class PropertyRegistry {

    final Controller controller;
    private LinkedHashMap<String, PropertyMap> sections;

    PropertyRegistry(Controller controller) {
        this.controller = controller;
        this.sections = new LinkedHashMap<>();
    }

    private PropertyMap getSection(String indexSuffix) {
        return (sections.containsKey(indexSuffix)) ? sections.get(indexSuffix) : null;
    }

    void addValue(String indexSuffix, String key, String value) {
        if (!sections.containsKey(indexSuffix)) {
            sections.put(indexSuffix, new PropertyMap(this));
        }
        sections.get(indexSuffix).addProperty(key, value);
    }

    /**
     * Each key is set through the controller with a fresh status object. An unknown section does
     * nothing, and removing the section afterwards makes a repeated call a no-op until new values
     * are added.
     */
    final void applySection(String indexSuffix) {
        PropertyMap section = getSection(indexSuffix);
        if (section != null) {
            CommandStatus st = new CommandStatus();
            for (String key : section.getKeys()) {
                controller.setPropertyInt(st, key, section.getValue(key), false);
            }
            sections.remove(indexSuffix);
        }
    }
}
