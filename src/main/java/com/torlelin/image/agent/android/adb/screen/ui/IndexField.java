/*
 * Text field whose IndexDocumentFilter checks typed positions against the owning dialog, kept here
 * for that filter's use.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;

final class IndexField extends JTextField {

    final PropertiesDialog dialog;

    IndexField(final PropertiesDialog parent, String text) {
        super(text);
        this.dialog = parent;
        ((AbstractDocument)getDocument()).setDocumentFilter(new IndexDocumentFilter(this));
    }
}
