/*
 * Holds the edges and size of a client rectangle as package-visible integer fields, and formats
 * part of them as a semicolon-separated string.
 */
package com.torlelin.device;

class ClientRectPoss {
    int left;
    int right;
    int top;
    int height;
    int bottom;
    int width;

    public ClientRectPoss(int left, int right, int top, int height, int bottom, int width) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.height = height;
        this.bottom = bottom;
        this.width = width;
    }

    @Override
    public String toString() {
        // Starts with two zeros and then gives left, top, width and height, each followed by a
        // semicolon; right and bottom are left out. For example, left 5, top 10, width 100, height
        // 200 gives "0;0;5;10;100;200;".
        return "0;0;" +
                left + ";" +
                top + ";" +
                width + ";" +
                height + ";";
    }
}
