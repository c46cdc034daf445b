/*
 * Holds the undo manager so a key binding can call redo on it. UndoableTextPane gives the same
 * manager to UndoAction, so both walk one history.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;

/**
 *	Redoes the last undone edit, beeping when there is none.
 */
@SuppressWarnings("serial")
public final class RedoAction extends AbstractAction {
	private UndoManager undo;
	
	public RedoAction(UndoableTextPane undoableTextPane, UndoManager undo) {
		this.undo = undo;
	}
		
	@Override
	public final void actionPerformed(ActionEvent arg0) {
	    try {
	        // The exception is caught here so a key press with nothing to redo does not propagate
	        // it.
	        this.undo.redo();
	    } catch (CannotRedoException cre) {
	        Toolkit.getDefaultToolkit().beep();
	    }
	}
}
