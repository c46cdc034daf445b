/*
 * Completion listener handed to WebViewDumper.dump; when the dump reports completion, it repaints
 * the owning panel.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.CompletionListener;

class HierarchyCompletionCallback implements CompletionListener {
    final HierarchyLoadTask task;

    HierarchyCompletionCallback(HierarchyLoadTask task) {
        this.task = task;
    }

    @Override
    public void complete() {
        task.listener.panel.repaint();
    }
}
