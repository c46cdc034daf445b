/*
 * Handles the API Call menu item for one UiNode. It opens an indeterminate progress dialog and
 * starts an ApiCallLoader worker, which looks up the element's methods off the Swing thread and
 * disposes the dialog when done.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.image.tree.UiNode;

import imagestudio.ProgressDialog;
import imagestudio.app.controller.ApplicationController;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class ApiCallActionListener implements ActionListener {

	private UiNode node;
	private TreePopupListener popup;

	ApiCallActionListener(final TreePopupListener popupListener,
			UiNode hierarchyObject) {
		popup = popupListener;
		node = hierarchyObject;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		ProgressDialog dlg = new ProgressDialog(
				ApplicationController.getInstance().getFrame(), true, false);
		dlg.setTitle("Loading The API Call UI");
		dlg.setIndeterminate(true);
		// Posted rather than shown directly, so the worker starts before the dialog appears.
		SwingUtilities.invokeLater(() -> dlg.setVisible(true));
		final ApiCallLoader apiCallLoader = new ApiCallLoader(popup.dialog,
				node, dlg);
		apiCallLoader.execute();
	}
}
