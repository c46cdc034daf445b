/*
 * Keeps the XPath field on one line by turning each newline in inserted or replacing text into a
 * backslash followed by n.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

class XPathEscapingFilter extends DocumentFilter {
    private final PropertiesDialog dialog;

    XPathEscapingFilter(PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        fb.insertString(offset, text.replaceAll("\\n", "\\\\n"), attr);
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // Drop a repeated prefix when text is replaced anywhere but at the start
        if (text.startsWith(dialog.getPrefix()) && offset != 0) {
            text = text.substring(dialog.getPrefix()
               .length());
        }

        // Pasting a, newline, b stores the four characters a, backslash, n, b.
        fb.replace(offset, length, text.replaceAll("\\n", "\\\\n"), attrs);
    }
}
