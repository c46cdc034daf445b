/*
 * Bridges edits of a Swing text document to the dialog's static applyXPathFilter call, so the
 * element search reruns as the query text changes.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Any insert or removal reschedules the search. Attribute-only changes are ignored.
 */
final class ContentChangeListener implements DocumentListener {

    private PropertiesDialog dialog;
    ContentChangeListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void removeUpdate(DocumentEvent e) {
        // The event details are not read; only the fact of an edit matters.
        PropertiesDialog.applyXPathFilter(dialog);
    }

    @Override
    public final void insertUpdate(DocumentEvent e) {
        PropertiesDialog.applyXPathFilter(dialog);
    }

    @Override
    public final void changedUpdate(DocumentEvent e) {}
}
