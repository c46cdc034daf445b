/*
 * Toggles the hierarchy view from the Hierarchy button. Turning it on disables the conflicting
 * toolbar controls, shows an indeterminate loading dialog on the event thread and runs
 * HierarchyLoadTask on the panel's executor. Turning it off closes the view and restores the
 * controls.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.LoadingDialog;
import imagestudio.actions.ActionTracker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class HierarchyActionListener implements ActionListener {
    final AndroidScreenPanel panel;

    HierarchyActionListener(AndroidScreenPanel l) {
        panel = l;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        ActionTracker.externalActionPerformed("New Hierarchy", this);
        // isSelected reflects the state after the click, so true means the user is entering the
        // view.
        if (panel.jbKbHierarcy.isSelected()) {
            panel.jtbScale.setEnabled(false);
            panel.jbKbHome.setEnabled(false);
            panel.jbKbBack.setEnabled(false);
            // Orientation is disabled by a named reason, and restoreControls must remove the exact
            // same string to lift it.
            panel.jbKbOrientation.addDisablingReason("In Object Spy");
            panel.jbKbMenu.setEnabled(false);
            panel.jbKbKeyboard.setEnabled(false);
            LoadingDialog loadingDialog = new LoadingDialog(panel, true, true);
            loadingDialog.setTitle("Process Screen");
            loadingDialog.setHideSceneFrames(false);
            loadingDialog.setIndeterminate(true);
            SwingUtilities.invokeLater(new HierarchyProgressThread(this, "Process Screen", loadingDialog));
            panel.executorsService.execute(new HierarchyLoadTask(this, loadingDialog));
            return;
        }
        panel.closeHierarchyView();
        restoreControls();
    }

    final void restoreControls() {
        // HierarchyLoadTask calls this on failure or cancel, and so does the dialog close
        // listener, so it clears the toggle itself.
        panel.jbKbHierarcy.setSelected(false);
        panel.jtbScale.setEnabled(true);
        panel.jbKbHome.setEnabled(true);
        panel.jbKbBack.setEnabled(true);
        panel.jbKbOrientation.removeDisablingReason("In Object Spy");
        panel.jbKbMenu.setEnabled(true);
        panel.jbKbKeyboard.setEnabled(true);
    }
}
