package com.torlelin.device;

final class TextHolder {
    // Snapshot of the text of the element
    String text;

    private TextHolder(int y, int x, String text) {
        this.text = text;
    }

    /**
     * Only the text is kept; y, x and b are not stored.
     */
    TextHolder(int y, int x, String text, byte b) {
        this(y, x, text);
    }
}
