/*
 * Keeps the field's prompt flag in step with its content after each insertion or removal. The
 * prompt is hidden when any text remains and shown when the field ends up empty. Attribute-only
 * changes are ignored.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class PromptDocumentListener implements DocumentListener
{
    private PlaceholderTextField textField;
    
    PromptDocumentListener(final PlaceholderTextField textField) {
        this.textField = textField;
    }
    
    @Override
    public final void removeUpdate(final DocumentEvent documentEvent) {
        // Reads the field's whole current text rather than the event's range. For example,
        // deleting the last character leaves length 0 and shows the prompt again.
        if (this.textField.getText() != null && this.textField.getText().length() > 0) {
            this.textField.setPromptVisible(false);
        }
        else {
            this.textField.setPromptVisible(true);
        }
    }
    
    @Override
    public final void insertUpdate(final DocumentEvent documentEvent) {
        if (this.textField.getText() != null && this.textField.getText().length() > 0) {
            this.textField.setPromptVisible(false);
        }
        else {
            this.textField.setPromptVisible(true);
        }
    }
    
    @Override
    public final void changedUpdate(final DocumentEvent documentEvent) {
    }
}
