/*
 * Hides the prompt when the field gains focus and brings it back on focus loss only if the field
 * is still empty, so typed text is never covered.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class PromptFocusListener implements FocusListener
{
    private static final boolean assertionsDisabled = !PropertiesDialog.class.desiredAssertionStatus();
    private PlaceholderTextField textField;
    
    PromptFocusListener(final PlaceholderTextField textField) {
        this.textField = textField;
    }
    
    @Override
    public final void focusGained(final FocusEvent focusEvent) {
        if (this.textField.promptVisible) {
            this.textField.setPromptVisible(false);
        }
    }
    
    @Override
    public final void focusLost(final FocusEvent focusEvent) {
        // With assertions enabled, this requires the flag to be clear when focus leaves, as
        // focusGained leaves it on entry.
        if (!PromptFocusListener.assertionsDisabled && this.textField.promptVisible) {
            throw new AssertionError();
        }
        if (!PlaceholderTextField.hasText(this.textField.getText())) {
            this.textField.setPromptVisible(true);
        }
    }
}
