/*
 * Copies the text of the second column of the table's selected row to the system clipboard. The
 * constructor registers this listener as the table's keyboard action under the command Copy, and
 * actionPerformed acts only on that command.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

class CopyCellListener implements ActionListener {
    
    private JTable table;
    private Clipboard clipboard;
    private StringSelection selection;
    
    
    public CopyCellListener(JTable table) {
        this.table = table;
        // Ctrl+C copies the value column of the selected row
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK, false);
        this.table.registerKeyboardAction(this, "Copy", keyStroke, JComponent.WHEN_FOCUSED);
        
        this.clipboard = Toolkit.getDefaultToolkit()
            .getSystemClipboard();
    }
    
    public JTable getTable() {
        return this.table;
    }
    
    /**
     * A new table does not get the key binding, which stays on the table given to the constructor.
     */
    public void setTable(JTable table) {
        this.table = table;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand()
            .compareTo("Copy") == 0) {
            int row = this.table.getSelectedRow();
            
            // With no selected row, getSelectedRow returns -1 and nothing is copied.
            if (row < 0) {
                return;
            }
            
            // String.valueOf turns a null cell into the text null instead of failing.
            String value = String.valueOf(this.table.getValueAt(row, 1));
            this.selection = new StringSelection(value);
            this.clipboard = Toolkit.getDefaultToolkit()
                .getSystemClipboard();
            // The same selection object is both the clipboard contents and its owner.
            this.clipboard.setContents(this.selection, this.selection);
        }
    }
}
