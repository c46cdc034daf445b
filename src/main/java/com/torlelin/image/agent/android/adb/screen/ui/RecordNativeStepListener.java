/*
 * On an action, adds one step that targets the element selected in the dialog's table to the
 * shared scenario, then refreshes the scenario. The step kind is WEB for encoded elements and
 * NATIVE otherwise.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.scriptbuilder.ScenarioUpdater;
import imagestudio.scriptbuilder.ScriptStep;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RecordNativeStepListener implements ActionListener
{
    private PropertiesDialog dialog;
    
    RecordNativeStepListener(final PropertiesDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void actionPerformed(final ActionEvent actionEvent) {
        final int selectedRow;
        // With no table row selected, getSelectedRow gives a negative index and nothing is
        // recorded.
        if ((selectedRow = this.dialog.table.getSelectedRow()) < 0) {
            return;
        }
        // The script is started before the step is added, so the step has a scenario to join.
        this.dialog.ensureScriptStarted();
        String s = "NATIVE";
        if (this.dialog.selectedElement.isEncoded()) {
            s = "WEB";
        }
        final ScriptStep step = ScenarioUpdater.createStep(s, this.dialog.getXPath(), 0, 1);
        ScenarioUpdater.getInstance().addStep(step);
        // Runs after addStep so the refresh includes the new step.
        ScenarioUpdater.getInstance().updateScenario();
    }
}
