/*
 * Handles the "API Call" menu action for one view node. It records the action and builds an
 * indeterminate loading dialog over the application frame. It then starts a FetchMethodsWorker
 * that looks up the node's methods in the background.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.app.controller.ApplicationController;
import imagestudio.actions.ActionTracker;
import imagestudio.LoadingDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

class ApiCallListener implements ActionListener {
	final com.torlelin.device.dump.ViewNode element;
	final TreePopupListener panel;

	ApiCallListener(TreePopupListener elementmenubuilder, com.torlelin.device.dump.ViewNode viewnode) {
		panel = elementmenubuilder;
		element = viewnode;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		ActionTracker.externalActionPerformed("API Call", this);
		LoadingDialog loadingDialog = new LoadingDialog(ApplicationController.getInstance().getFrame(), true, false);
		loadingDialog.setTitle("Loading The API Call UI");
		loadingDialog.setIndeterminate(true);
		// Deferred so this handler goes on to start the worker before the dialog opens;
		// FetchMethodsWorker.done() closes it.
		SwingUtilities.invokeLater(new ShowDialogTask(this, loadingDialog));
		// The worker gets the tree listener's properties dialog, which supplies the device and
		// XPath prefix for the lookup, plus the loading dialog it must dispose.
		FetchMethodsWorker worker = new FetchMethodsWorker(panel.dialog, element, loadingDialog);
		worker.execute();
	}
}
