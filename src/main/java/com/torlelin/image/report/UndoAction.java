/*
 * Reverts the most recent report edit through the undo manager held by the report manager
 * singleton; the report panel binds it to Ctrl+Z.
 */
package com.torlelin.image.report;

import imagestudio.ImageStudioApp;
import imagestudio.actions.BaseAction;

import java.awt.event.ActionEvent;

final class UndoAction extends BaseAction {
	
	
	UndoAction(ReportPanel panel, String name, String iconName) {
		super(name, iconName);
	}
	
	public final void performAction(ActionEvent e) {
		// Nothing happens while actions are switched off across the application, or when there is
		// nothing to undo.
		if (!ImageStudioApp.actionsEnabled) {return;
		}
		if (ManualReportManager.getInstance().undoManager.canUndo()) {
			_log.debug("Undo " + ManualReportManager.getInstance().undoManager.getUndoPresentationName());
			ManualReportManager.getInstance().undoManager.undo();
		}
	}
}
