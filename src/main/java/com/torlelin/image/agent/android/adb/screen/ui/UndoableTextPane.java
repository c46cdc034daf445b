/*
 * Wires bracket highlighting and filtered undo into a text pane. A caret listener snapshots the
 * text and queues BracketHighlighter, which bolds matches with boldStyle and clears them with
 * plainStyle. One FilteringUndoManager listens to the document and backs both UndoAction and
 * RedoAction. These are bound to Z and Y with Ctrl on Windows and with Meta elsewhere.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.apache.commons.lang3.SystemUtils;

/**
 * Text pane with undo/redo key bindings that highlights matching brackets around the caret.
 */
public class UndoableTextPane extends JTextPane
{
    /**
     * Each row holds the opening bracket first and the closing one second. BracketHighlighter
     * scans forward from index 0 and backward from index 1, so a new pair added here is matched
     * without further changes.
     */
    static final char[][] BRACKET_PAIRS =
    {
        {'[', ']'},
        {'(', ')'},
        {'{', '}'}
    };
    /**
     * Built once per pane from the default StyleContext; package-private so BracketHighlighter can
     * apply them.
     */
    AttributeSet boldStyle;
    AttributeSet plainStyle;

    public UndoableTextPane()
    {
    	this(true);
    }

    private UndoableTextPane(boolean addUndoManager)
    {
	    //  Bold marks the matching brackets, plain clears the marks.

	    StyleContext sc = StyleContext.getDefaultStyleContext();
	    boldStyle = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Bold, true);
	    plainStyle = sc.addAttribute(SimpleAttributeSet.EMPTY, StyleConstants.Bold, false);

	    addCaretListener(new CaretHighlightListener(this));    	
	        
    	FilteringUndoManager undo = new FilteringUndoManager(this);
	    // The listener is attached to the document present now; a document set later would get no
	    // undo listener from this constructor.
	    getDocument().addUndoableEditListener(undo);

	    Action undoAction = new UndoAction(this, undo);
	    Action redoAction = new RedoAction(this, undo);
	    //  Add keyboard actions to the component
	    if (SystemUtils.IS_OS_WINDOWS) {
		    // WHEN_FOCUSED means the shortcuts act only while this pane has keyboard focus.
		    registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		    registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), JComponent.WHEN_FOCUSED);
		} else {
		    registerKeyboardAction(undoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.META_DOWN_MASK), JComponent.WHEN_FOCUSED);
		    registerKeyboardAction(redoAction, KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.META_DOWN_MASK), JComponent.WHEN_FOCUSED);
		}
		    
	}

	/*
	 *  Typed text does not take over the bold bracket highlighting.
	 */
	@Override
	public void replaceSelection(String theSelection) {
	    // Without this, text typed right after a bolded bracket would inherit bold from the input
	    // attributes.
	    getInputAttributes().removeAttribute(StyleConstants.Bold);
	    super.replaceSelection(theSelection);
	}

}
