/*
 * Holds the undo manager shared with RedoAction so a key binding can call undo on it, and both
 * walk one history.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoManager;

/**
 *	Undoes the last edit, beeping when there is none.
 */
@SuppressWarnings("serial")
public final class UndoAction extends AbstractAction {
	private UndoManager undo;
	
	public UndoAction(UndoableTextPane undoableTextPane, UndoManager undo) {
		this.undo = undo;
	}
		
	@Override
	public final void actionPerformed(ActionEvent arg0) {
	    try {
	        // The exception is caught here so a key press with nothing to undo does not propagate
	        // it.
	        this.undo.undo();
	    } catch (CannotUndoException cre) {
	        Toolkit.getDefaultToolkit().beep();
	    }
	}
}
