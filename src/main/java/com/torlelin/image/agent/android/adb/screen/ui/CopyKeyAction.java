package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * CopyKeyAction registers a CTRL-C key action against a JTable instance.
 * It must be created with the JTable instance:
 * 
 * <PRE>
 * JTable table = new JTable();
 * CopyKeyAction ck = new CopyKeyAction(table);
 * </PRE>
 * 
 * Then it will respond to CTRL-C to copy the second column of the selected
 * row to the system clipboard.
 */

final class CopyKeyAction implements ActionListener {
	/**
	 * Kept as a field, though the constructor registers this listener with the table and never
	 * reads it back.
	 */
	private JTable table;
	private Clipboard clipboard;
	private StringSelection selection;
	
	/**
	 * Constructor sets up the key stroke and registers with the JTable instance
	 * 
	 * @param theTable The JTable instance to attach
	 */
	
	public CopyKeyAction(JTable theTable) {
		table = theTable;
		// The final false makes the stroke fire on key press, not on key release.
		KeyStroke cntlc = KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.CTRL_MASK, false);
		
		// WHEN_FOCUSED fires only while the table itself has focus. The "Copy" command string is
		// what actionPerformed checks.
		table.registerKeyboardAction(this, "Copy", cntlc, JComponent.WHEN_FOCUSED);
		clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	}
	
	/**
	 * actionPerformed implements ActionListener to copy the selected row to the
	 * system clipboard
	 */
	
	@Override
	public final void actionPerformed(ActionEvent event) {
		if (event.getActionCommand().compareTo("Copy") == 0) {
			int row = 0;
			
			// getSelectedRow returns -1 when nothing is selected. With several rows selected, only
			// the first is copied.
			if ((row = table.getSelectedRow()) < 0) {
				return;
			}
			
			// Put the value of the second column of the selected row on
			// the clipboard
			
			String text = String.valueOf(table.getValueAt(row,1));
			// Row and column are view indices. A null cell is copied as the text "null".
			selection = new StringSelection(text);
			clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The StringSelection is both the contents and the clipboard owner.
			clipboard.setContents(selection, selection);
		}
	}
}
