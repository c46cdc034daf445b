/*
 * Limits the match index field to a whole number from 1 to the number of filtered elements. Each
 * edit is first applied to a copy of the current text. Only if that copy parses and is in range is
 * the edit passed through, spareCounter set to the number minus one, and a refresh requested. Any
 * rejected edit beeps and leaves the text unchanged.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.DocumentFilter;

class IndexFieldFilter extends DocumentFilter {
    private final IndexField indexField;

    IndexFieldFilter(IndexField bottomGoToBox) {
        this.indexField = bottomGoToBox;
    }

    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offset, String str, AttributeSet attr) {
        String before = this.indexField.getText();

        try {
            String first = before.substring(0, offset);
            String last = before.substring(offset);
            String newText = first + str + last;

            // An edit that leaves the text the same is dropped silently, with no refresh.
            if (newText.equals(before)) return;

            int newIndex = Integer.parseInt(newText);
            // With 5 matches, typing 7 is rejected, while 3 sets spareCounter to 2.
            if (newIndex <= this.indexField.dialog.filteredElements.length && newIndex >= 1) {
                this.indexField.dialog.spareCounter = newIndex - 1;
                fb.insertString(offset, str, attr);

                this.indexField.dialog.refreshLater(null);
            } else {
                throw new IndexOutOfBoundsException();
            }

            return;
        } catch (Exception e) {
            // Rejected input: not a number or out of range
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String str, AttributeSet attr) {
        String before = this.indexField.getText();

        try {
            String first = before.substring(0, offset);
            String last = before.substring(offset + length);
            String newText = first + str + last;

            if (newText.equals(before)) return;

            // Clearing the field is passed through; parsing the empty text then fails and beeps.
            if (newText.equals("")) {
                fb.replace(offset, length, str, attr);
            }

            int newIndex = Integer.parseInt(newText);
            if (newIndex <= this.indexField.dialog.filteredElements.length && newIndex >= 1) {
                this.indexField.dialog.spareCounter = newIndex - 1;
                fb.replace(offset, length, str, attr);

                this.indexField.dialog.refreshLater(null);
            } else {
                throw new IndexOutOfBoundsException();
            }

            return;
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
