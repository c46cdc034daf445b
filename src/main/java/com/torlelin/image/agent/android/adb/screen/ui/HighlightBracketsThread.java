/*
 * Bolds the bracket just before the caret in the XPath editor, together with its matching partner.
 * Each run first clears bold over the first length characters. When nothing is selected, it checks
 * that character against each pair in XPathEditorPane.BRACKET_PAIRS, then scans forward for the
 * closing bracket or backward for the opening one while counting nesting depth.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.text.StyledDocument;

class HighlightBracketsThread extends Thread {
    
    final StyledDocument document;
    final int length;
    final String text;
    final XPathEditorPane editor;
    
    HighlightBracketsThread(XPathEditorPane editor, StyledDocument document, int length, String text) {
        this.editor = editor;
        this.document = document;
        this.length = length;
        this.text = text;
    }
    
    @Override
    public void run() {
        this.document.setCharacterAttributes(0, this.length, this.editor.noBoldAttr, false);
        
        // Only highlight when there is no selection
        if (this.editor.getCaret()
            .getDot() == editor.getCaret()
            .getMark()) {
            int d = editor.getCaret()
                .getDot();
            
            // With the caret at the very start, the first character is checked instead of the one
            // before it.
            if (d != 0) {
                d--;
            }
            
            // When the captured text is not longer than that position, nothing is bolded.
            if (this.text.length() <= d) {
                return;
            }
            
            // Bold the bracket before the caret and its matching partner
            for (char[] bPair : XPathEditorPane.BRACKET_PAIRS) {
                int cdel;
                if (this.text.charAt(d) == bPair[0]) {
                    this.document.setCharacterAttributes(d, 1, this.editor.boldAttr, false);
                    cdel = 0;
                    // Each further opening bracket raises the depth and each closing one lowers
                    // it, so in (a(b)c) the first opening bracket pairs with the last closing one.
                    for (int j = d + 1; j < this.length; j++) {
                        if (this.text.charAt(j) == bPair[0]) {
                            cdel++;
                            continue;
                        }
                        if (this.text.charAt(j) != bPair[1]) {
                            continue;
                        }
                        if (cdel == 0) {
                            this.document.setCharacterAttributes(j, 1, this.editor.boldAttr, false);
                            break;
                            
                        }
                        --cdel;
                    }
                    
                } else if (this.text.charAt(d) == bPair[1]) {
                    this.document.setCharacterAttributes(d, 1, this.editor.boldAttr, false);
                    cdel = 0;
                    // The backward scan mirrors this, with closing brackets raising the depth.
                    for (int j = d - 1; j > -1; j--) {
                        if (this.text.charAt(j) == bPair[1]) {
                            cdel++;
                            continue;
                        }
                        if (this.text.charAt(j) != bPair[0]) {
                            continue;
                        }
                        if (cdel == 0) {
                            this.document.setCharacterAttributes(j, 1, this.editor.boldAttr, false);
                            break;
                            
                        }
                        cdel--;
                    }
                }
            }
        }
    }
}
