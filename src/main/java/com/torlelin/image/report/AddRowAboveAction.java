package com.torlelin.image.report;

import com.torlelin.image.undo.AddRowEdit;

import imagestudio.actions.StudioAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Adds an empty row at the selected step (the row will be added at the row currently selected).
 */
public final class AddRowAboveAction extends StudioAction {

    /** The single instance of this class. */
    private static AddRowAboveAction INSTANCE = new AddRowAboveAction();

    /** @return the single instance of this class */
    public static AddRowAboveAction getInstance() {
        return INSTANCE;
    }

    /**
     * Constructor.
     */
    AddRowAboveAction() {
        super("Add row above", "AddRowAction");
        putValue(SHORT_DESCRIPTION, "Add row above");
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
        // Ctrl+A triggers the action.
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_A,
                ActionEvent.CTRL_MASK));
        setEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    
    public final void performAction(ActionEvent event) {
    	StepTable table = (ManualReportManager.getInstance()).view.content.stepTable;
        // The lead index is the row last clicked or extended to, not necessarily the lowest
        // selected. It is -1 when nothing is selected.
        int toInsert = table.getSelectionModel().getLeadSelectionIndex();
        
        if (toInsert < 0) {
        	return;
        }
        
        // Inserting at the lead index pushes that row down, so the new empty row lands above it.
        table.model.insertRow(toInsert);
        // The edit records the index the row was inserted at.
        new AddRowEdit(toInsert);
    }
}
