/*
 * Combo box of QueryType values that keeps its dialog and reruns the dialog's XPath filter on each
 * action event.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JComboBox;

final class QueryTypeComboBox extends JComboBox<QueryType> {

    final PropertiesDialog dialog;

    QueryTypeComboBox(PropertiesDialog parent, QueryType[] types ) {
        super(types);
        this.dialog = parent;
        this.addActionListener(new QueryTypeComboBoxListener(this));
    }
}
