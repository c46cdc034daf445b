/*
 * Records a wait step for the element selected in the dialog, following the same flow as the
 * native step listener. Nothing happens without a selected row. Otherwise the script is started,
 * and the step is built from the element's XPath and kind, added, and the scenario refreshed.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RecordWaitStepListener implements ActionListener
{
    private PropertiesDialog dialog;
    
    RecordWaitStepListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        final int selectedRow;
        if ((selectedRow = this.dialog.table.getSelectedRow()) < 0) {
            return;
        }
        this.dialog.ensureScriptStarted();
        String s = "NATIVE";
        if (this.dialog.selectedElement.isEncoded()) {
            s = "WEB";
        }
        // Uses the fixed values 0 and 10000 for every wait step, whatever element is selected.
        final ScriptStep step = ScenarioUpdater.createWaitStep(s, this.dialog.getXPath(), 0, 10000);
        ScenarioUpdater.getInstance().addStep(step);
        ScenarioUpdater.getInstance().updateScenario();
    }
}
