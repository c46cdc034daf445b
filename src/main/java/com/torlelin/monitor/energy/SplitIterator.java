/*
 * Walks a string from left to right and returns, one at a time, the text between successive
 * occurrences of a literal delimiter.
 */
package com.torlelin.monitor.energy;

import java.util.Iterator;

class SplitIterator implements Iterator<String> {
    final String text;
    final String delimiter;
    final TextTable table;
    private int position;

    SplitIterator(TextTable table, String text, String delimiter) {
        this.table = table;
        this.text = text;
        this.delimiter = delimiter;
        this.position = 0;
    }

    @Override
    public boolean hasNext() {
        return position < text.length();
    }

    @Override
    public String next() {
        String result;
        // indexOf matches the delimiter literally, not as a regex; with "," the text "a,,b" yields
        // "a", "", "b".
        int nextPosition = text.indexOf(delimiter, position);
        if (nextPosition >= 0) {
            result = text.substring(position, nextPosition);
            position = nextPosition + delimiter.length();
        } else {
            result = text.substring(position);
            position = text.length();
        }
        return result;
    }
}
