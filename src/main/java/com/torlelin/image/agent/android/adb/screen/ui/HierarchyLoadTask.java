/*
 * Background step of the hierarchy view, run on the panel's executor. It dumps the device's view
 * tree into a fresh NodeTree. If loading was cancelled it restores the controls; otherwise it
 * installs the tree in jp and opens a PropertiesDialog beside the frame.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.DumpContext;
import imagestudio.LoadingDialog;

import com.torlelin.device.WebViewDumper;
import com.torlelin.image.xpath.NodeTree;

import java.awt.Point;

class HierarchyLoadTask implements Runnable {
    final HierarchyActionListener listener;
    final LoadingDialog progressDialog;

    HierarchyLoadTask(HierarchyActionListener listener, LoadingDialog progressDialog) {
        this.listener = listener;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {
        DumpContext context = new DumpContext(listener.panel);
        NodeTree root = new NodeTree(null);
        try {
            WebViewDumper.dump(((AndroidScreenPanel) listener.panel).device, root, context, new HierarchyCompletionCallback(this));
        } catch (RuntimeException e) {
            listener.restoreControls();
            throw e;
        } finally {
            progressDialog.dispose();
        }
        // Cancellation is checked after dump returns; a cancelled load discards the tree and
        // resets the scene.
        if (progressDialog.isCancled()) {
            listener.restoreControls();
            listener.panel.jp.initScene();
            return;
        }
        listener.panel.jp.setScreenView(root);
        listener.panel.jp.setHierarcyMode(true);
        listener.panel.jp.repaint();
        listener.panel.dialog = new PropertiesDialog(listener.panel, root, listener.panel.device, listener.panel.jp);
        // place the properties dialog left of the frame, or right of it when there is no room
        Point frameLocatin = listener.panel.getLocation();
        // Example: a frame at x=100 and a dialog 300 wide give -200, so the dialog is placed at
        // 100 plus the frame width instead.
        int x = frameLocatin.x - listener.panel.dialog.getPreferredSize().width;
        if (x < 0) {
            x = frameLocatin.x + listener.panel.getWidth();
        }
        int y = frameLocatin.y;
        listener.panel.dialog.setLocation(x, y);
        if (root != null) {
            // The tree notifies both the dialog and jp, registered under the keys "dialog" and
            // "panel".
            root.addListener("dialog", listener.panel.dialog);
            root.addListener("panel", listener.panel.jp);
        }
        listener.panel.dialog.setVisible(true);
        listener.panel.dialog.addWindowListener(new HierarchyDialogCloseListener(this));
    }
}
