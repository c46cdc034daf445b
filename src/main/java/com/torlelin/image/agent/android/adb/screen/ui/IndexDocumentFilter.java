/*
 * Lets the index field hold only text that parses to a 1-based position within the dialog's cached
 * results. Each edit is first applied to a copy of the current text. An unchanged result is
 * ignored. A valid result sets spareCounter to position minus one, writes the edit and schedules a
 * refresh. Anything else is dropped with a beep.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.DocumentFilter;

final class IndexDocumentFilter extends DocumentFilter {

    private IndexField textField;

    IndexDocumentFilter(IndexField textField) {
        this.textField = textField;
    }

    @Override
    public final void insertString(DocumentFilter.FilterBypass fb, int offset,
                                   String string, AttributeSet attr) {

        final String txt = textField.getText();
        try {
            final String before = txt.substring(0, offset);
            final String after = txt.substring(offset);
            final String replace = before + string + after;
            if (replace.equals(txt)) {
                return;
            }
            // Non-numeric text, a null cachedElements or a bad offset all end in the catch with a
            // beep. For example, with 12 results and text "1", inserting "2" at offset 1 gives
            // "12", so spareCounter becomes 11, while "13" beeps.
            int index = Integer.parseInt(replace);

            if (index > textField.dialog.cachedElements.length || index <= 0) {
                throw new IndexOutOfBoundsException();
            }

            textField.dialog.spareCounter = index - 1;
            fb.insertString(offset, string, attr);
            textField.dialog.refreshLater(null);
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public final void replace(DocumentFilter.FilterBypass fb, int offset, int length,
                              String text, AttributeSet attrs) {

        final String txt = textField.getText();
        try {
            final String before = txt.substring(0, offset);
            // Skipping offset + length leaves out the range being replaced.
            final String after = txt.substring(offset + length);
            final String replace = before + text + after;
            if (replace.equals(txt)) {
                return;
            }
            // Clearing the whole field is written to the document before parsing. Integer.parseInt
            // then throws on the empty string, which lands in the catch.
            if( replace.equals("") ){
                fb.replace(offset, length, text, attrs);
            }

            int index = Integer.parseInt(replace);

            if( index > textField.dialog.cachedElements.length || index <= 0){
                throw new IndexOutOfBoundsException();
            }

            textField.dialog.spareCounter = index - 1;
            fb.replace(offset, length, text, attrs);
            textField.dialog.refreshLater(null);
        } catch (Exception e) {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
