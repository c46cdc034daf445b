/*
 * Holds the query settings that ElementFinder.queryElements reads. Every setter returns this so
 * calls can chain. All flags start false and bounds start null. The package-private constructor
 * means code outside the package gets instances through SearchOptionsFactory.
 */
package com.torlelin.image.xpath;

import java.awt.Rectangle;

public class SearchOptions {

    private boolean visible = false;
    private boolean sorted = false;
    /**
     * When true, queryElements builds a new document from the dump instead of reusing the dump's
     * own document.
     */
    private boolean freshDocument = false;
    /**
     * Applied to the dump before the query runs.
     */
    private Rectangle bounds = null;

    SearchOptions() {
    }

    public SearchOptions setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public SearchOptions setSorted(boolean sorted) {
        this.sorted = sorted;
        return this;
    }

    public boolean isSorted() {
        return sorted;
    }

    public SearchOptions setFreshDocument(boolean freshDocument) {
        this.freshDocument = freshDocument;
        return this;
    }

    public boolean isFreshDocument() {
        return freshDocument;
    }

    public SearchOptions setBounds(Rectangle bounds) {
        this.bounds = bounds;
        return this;
    }

    public Rectangle getBounds() {
        return bounds;
    }

}
