/*
 * Passes document edits to the undo history, except those whose type marks an attribute-only
 * update.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.text.AbstractDocument;
import javax.swing.undo.UndoManager;

/**
 * Undo manager that ignores attribute-only changes, such as the bracket highlighting.
 */
final class FilteringUndoManager extends UndoManager {
	
	FilteringUndoManager(UndoableTextPane undoableTextPane) {
	}

	@Override
	public final void undoableEditHappened(UndoableEditEvent e)
	{
		if ( e.getEdit() instanceof AbstractDocument.DefaultDocumentEvent )
		{
		        AbstractDocument.DefaultDocumentEvent de = (AbstractDocument.DefaultDocumentEvent)e.getEdit();
		
		        // CHANGE events carry style updates, such as the bold marks set by
		        // BracketHighlighter. Dropping them stops undo from stepping through highlight
		        // changes. Insert and remove events, and edits of any other class, still reach
		        // addEdit.
		        if (de.getType() == DocumentEvent.EventType.CHANGE) return;
		}
		
		addEdit(e.getEdit());
	}
	
}
