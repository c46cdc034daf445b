/*
 * Replaces each newline in inserted or replacing text with a backslash followed by n, so "a\nb" is
 * stored as a, backslash, n, b. On a replace at a non-zero offset, a leading "xpath" plus the
 * dialog's assignment operator is also stripped first.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class NewlineEscapeFilter extends DocumentFilter {

    NewlineEscapeFilter(PropertiesDialog dialog) {}

    @Override
    public final void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr)
        throws BadLocationException
    {
        fb.insertString(offset, string.replaceAll("\\n", "\\\\n"), attr);
    }

    @Override
    public final void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
        throws BadLocationException
    {
        if (text.startsWith("xpath" + PropertiesDialog.xpathAssignOperator) && offset != 0) {
            text = text.substring(("xpath" + PropertiesDialog.xpathAssignOperator).length());
        }

        fb.replace(offset, length, text.replaceAll("\\n", "\\\\n"), attrs);
    }
}
