package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

final class CaretHighlightListener implements CaretListener {
	private UndoableTextPane pane;
	
	CaretHighlightListener(UndoableTextPane undoableTextPane) {
		this.pane = undoableTextPane;
	}


	@Override
    public final void caretUpdate(CaretEvent e) {
    	
    	//	All the real work is done in the Runnable to make sure
        //	any updates to the Document occur before we try to
        //	access it to retrieve the text and find the position
        //	of the bracket character.
    	UndoableTextPane pane = this.pane;
        StyledDocument doc = pane.getStyledDocument();
        // The length and text are taken now, and the highlighter uses this snapshot when it runs
        // later.
        int theLength = doc.getLength();

        //	Empty document
		if (theLength == 0) {
	    	return;
	    }

        //	Get the text
        
        String theText;
	
	    try {
	        theText = doc.getText(0, theLength);
	    } catch (BadLocationException ble) {
	        // If reading the text fails, highlighting is skipped for this caret move.
	        return;
	    }
	
	    SwingUtilities.invokeLater( new BracketHighlighter(pane, doc, theLength, theText) );
    }

}
