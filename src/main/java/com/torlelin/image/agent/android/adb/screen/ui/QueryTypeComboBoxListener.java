/*
 * Calls PropertiesDialog.applyXPathFilter for the combo box's dialog on every action event,
 * whatever the event carries.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class QueryTypeComboBoxListener implements ActionListener {

    private QueryTypeComboBox comboBox;
    QueryTypeComboBoxListener(QueryTypeComboBox comboBox) {
        this.comboBox = comboBox;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        PropertiesDialog.applyXPathFilter(comboBox.dialog);
    }
}
