/*
 * When the properties dialog closes, takes the image panel out of hierarchy mode, clears its view
 * tree, re-initialises its scene and restores the toolbar controls.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HierarchyDialogCloseListener extends WindowAdapter {
    final HierarchyLoadTask task;

    HierarchyDialogCloseListener(HierarchyLoadTask task) {
        this.task = task;
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // The controls are restored even when jp is null.
        if (task.listener.panel.jp != null) {
            task.listener.panel.jp.setScreenView(null);
            task.listener.panel.jp.setHierarcyMode(false);
            task.listener.panel.jp.repaint();
            task.listener.panel.jp.initScene();
        }
        task.listener.restoreControls();
    }
}
