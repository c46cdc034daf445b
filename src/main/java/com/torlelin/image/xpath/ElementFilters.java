/*
 * Static shortcuts that each start a fresh QueryOptions with one flag set, leaving the other
 * options at their defaults, so callers can chain further with-calls.
 */
package com.torlelin.image.xpath;

public class ElementFilters {
    public static QueryOptions withVisible(boolean visible) {
        return new QueryOptions().withVisible(visible);
    }

    public static QueryOptions withSorted(boolean sorted) {
        return new QueryOptions().withSorted(sorted);
    }

    public static QueryOptions withFullDocument(boolean fullDocument) {
        return new QueryOptions().withFullDocument(fullDocument);
    }

    private ElementFilters() {
    }
}
