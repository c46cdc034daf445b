/*
 * Turns PD4ML conversion progress callbacks into a progress dialog and debug log lines. Known
 * state codes map to a short text, state 0 shows the dialog and state 100 hides and disposes it.
 * Every callback is logged, whether or not a dialog is used.
 */
package com.torlelin.image.agent.report;

import imagestudio.ProgressDialog;
import imagestudio.app.controller.ApplicationController;

import org.apache.log4j.Logger;
import org.zefer.pd4ml.PD4ProgressListener;

class PdfProgressListener implements PD4ProgressListener{

	private static final Logger log = Logger.getLogger(PdfProgressListener.class);
	private final boolean showDialog;
	private final ProgressDialog dialog;
	
	public PdfProgressListener(final boolean showDialog) {
		this.showDialog =   showDialog;
		// The dialog exists only when requested. Each later dialog call is guarded by the same
		// flag, because the field stays null otherwise.
		if (showDialog){
			dialog = new ProgressDialog(ApplicationController.getInstance().getFrame(), false, false);
			dialog.setRange(0, 100);
			dialog.setTitle("Rendering PDF Report");
		} else {
			dialog = null;
		}
		
	}
	
	public void progressUpdate(int state, int percent, String msg,
			long elapsedTime) {
		final String progressStr =  String.format("%3d", percent);

		String msgState = "";
		// Unlisted state codes leave the state text empty, but the update is still sent and
		// logged.
		switch (state) {
		case 90:
			msgState = "proceed to new source document";
			break;
		case 0:
			msgState = "conversion begin";
			if (showDialog) {
				dialog.setVisible(true);
			}
			break;
		case 10:
			msgState = "html parsed";
			break;
		case 30:
			msgState = "document tree structure built";
			break;
		case 40:
			msgState = "layouting...";
			break;
		case 50:
			msgState = "layout done";
			break;
		case 60:
			msgState = "TOC generated";
			break;
		case 80:
			msgState = "generating PDF...";
			break;
		case 100:
			msgState = "done.";
			if (showDialog) {
				dialog.setVisible(false);
				dialog.dispose();
			}
			break;
		}
		
		if (showDialog) {
			dialog.setProgress(percent, msgState);
		}
		log.debug(progressStr + " " + msgState + " " + msg);
	}
}
