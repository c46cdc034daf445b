/*
 * Mutable option holder for queryElements, with fluent setters that each return this. sorted
 * selects position sorting, fullDocument is passed to toXml and bounds to screen marking;
 * everything starts false or null.
 */
package com.torlelin.image.xpath;

import java.awt.Rectangle;

public class QueryOptions {

    private boolean visible;
    private boolean sorted;
    private boolean fullDocument;
    private Rectangle bounds;

    /**
     * Package-private, so code outside this package starts from the ElementFilters factories.
     */
    QueryOptions() {
        this.visible = false;
        this.sorted = false;
        this.fullDocument = false;
        this.bounds = null;

    }

    public QueryOptions withVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public QueryOptions withSorted(boolean sorted) {
        this.sorted = sorted;
        return this;
    }

    public boolean isSorted() {
        return sorted;
    }

    public QueryOptions withFullDocument(boolean fullDocument) {
        this.fullDocument = fullDocument;
        return this;
    }

    public boolean isFullDocument() {
        return fullDocument;
    }

    /**
     * Setters mutate this object, so a QueryOptions reused across queries carries every earlier
     * setting along.
     */
    public QueryOptions withBounds(Rectangle bounds) {
        this.bounds = bounds;
        return this;
    }

    public Rectangle getBounds() {
        return bounds;
    }

}
