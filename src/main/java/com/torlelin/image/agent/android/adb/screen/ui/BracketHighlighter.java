/*
 * Bolds the bracket just before the caret and its partner, working on a text snapshot and length
 * captured when the caret moved. CaretHighlightListener passes it to invokeLater, so run executes
 * on the event dispatch thread as a plain Runnable. Every run first resets all snapshot text to
 * non-bold, then bails out if a selection exists. Matching scans forward from an opening bracket
 * or backward from a closing one, using a depth counter.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.StyledDocument;

final class BracketHighlighter extends Thread {
	private UndoableTextPane pane;
	private StyledDocument doc;
	private String theText;
	private int theLength;
	BracketHighlighter(UndoableTextPane undoableTextPane, StyledDocument doc, int theLength, String theText) {
		this.pane = undoableTextPane;
		this.doc = doc;
		this.theLength = theLength;
		this.theText = theText;
	}
	
	@Override
	public final void run() {
	    //	First clear any previous highlighting
		doc.setCharacterAttributes(0, theLength, pane.plainStyle, false);
	
	    //	Only highlight when no text is selected
	    if (pane.getCaret().getDot() != pane.getCaret().getMark()) {
	        return;
	    }
	
	    //	Get the position of the character before the current caret position
	    int caretPosition = pane.getCaret().getDot();
	
	    // At caret 0 the character at offset 0 is examined; otherwise the one before the caret, so
	    // caret 5 checks index 4.
	    if (caretPosition != 0) {
	        caretPosition--;
	    }
	
	    // Skips when the caret offset lies past the captured text, which keeps charAt in range.
	    if (theText.length() <= caretPosition) {
	        return;
	    }
	
		//	Look for a bracket character

	    for (char[] theBracket : UndoableTextPane.BRACKET_PAIRS)
	    {
	        //	Look forward
	
	        if (theText.charAt(caretPosition) == theBracket[0])
	        {
	            // counter counts same-kind opening brackets still open. For "[a[b]c]" with the
	            // caret after the first '[': index 2 raises it to 1, index 4 lowers it to 0, and
	            // index 6 is bolded as the match.
	            int counter = 0;
	            doc.setCharacterAttributes(caretPosition, 1, pane.boldStyle, false);
	
	            // If no partner is found before theLength, only the bracket at the caret stays
	            // bold.
	            for (int i = caretPosition + 1; i < theLength; i++)
	            {
	                if (theText.charAt(i) == theBracket[0]) {
	                    counter++;
	                }
	                else if (theText.charAt(i) == theBracket[1])
	                {
	                    if (counter == 0)
	                    {
	                        doc.setCharacterAttributes(i, 1, pane.boldStyle, false);
	                        break;
	                    }
	
	                    counter--;
	                }
	            }
	        }
	
	        //	Look backward
	        else if (theText.charAt(caretPosition) == theBracket[1])
	        {
	            // Mirror of the forward scan: nested closing brackets raise counter, and the first
	            // opening bracket met at depth 0 is the partner.
	            int counter = 0;
	            doc.setCharacterAttributes(caretPosition, 1, pane.boldStyle, false);
	
	            for (int i = caretPosition - 1; i >= 0; i--)
	            {
	                if (theText.charAt(i) == theBracket[1]) {
	                    counter++;
	                }
	                else if (theText.charAt(i) == theBracket[0])
	                {
	                    if (counter == 0)
	                    {
	                        doc.setCharacterAttributes(i, 1, pane.boldStyle, false);
	                        break;
	                    }
	
	                    counter--;
	                }
	            }
	        }
	    }
	}
}
