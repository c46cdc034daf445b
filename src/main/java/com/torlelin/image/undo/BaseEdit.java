package com.torlelin.image.undo;

import javax.swing.undo.AbstractUndoableEdit;

/**
 * Base of the editors' undoable edits: each edit calls super.undo() / super.redo() (which check
 * that the edit can be undone or redone) before it changes its table, and names itself with
 * getPresentationName.
 */
public abstract class BaseEdit extends AbstractUndoableEdit {

	private static final long serialVersionUID = 1L;
}
