/*
 * Each method returns a new SearchOptions with one setting changed and the rest at their defaults;
 * further settings chain on, as in createVisible(true).setSorted(true).
 */
package com.torlelin.image.xpath;

public class SearchOptionsFactory {

    public static SearchOptions createVisible(boolean visible) {
        return new SearchOptions().setVisible(visible);
    }

    public static SearchOptions createSorted(boolean sorted) {
        return new SearchOptions().setSorted(sorted);
    }
    
    public static SearchOptions createFreshDocument(boolean freshDocument) {
        return new SearchOptions().setFreshDocument(freshDocument);
    }

}
