/*
 * Reapplies the most recently undone report edit through the undo manager held by the report
 * manager singleton; the report panel binds it to Ctrl+Y.
 */
package com.torlelin.image.report;

import imagestudio.ImageStudioApp;
import imagestudio.actions.BaseAction;

import java.awt.event.ActionEvent;

final class RedoAction extends BaseAction {
	
	
	RedoAction(ReportPanel panel, String name, String iconName) {
		super(name, iconName);
	}
	

	public final void performAction(ActionEvent e) {
		// Nothing happens while actions are switched off across the application, or when there is
		// nothing to redo.
		if (!ImageStudioApp.actionsEnabled) {return;
		}
		if (ManualReportManager.getInstance().undoManager.canRedo()) {
			_log.debug("Redo " + ManualReportManager.getInstance().undoManager.getRedoPresentationName());
			ManualReportManager.getInstance().undoManager.redo();
		}
	}
}
