package com.torlelin.image.report;

import imagestudio.actions.SaveImageAction;
import imagestudio.actions.StudioAction;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Saves the screenshot of the selected report step.
 */
public final class SaveScreenshotAction extends StudioAction {

    /** The single instance of this class. */
    private static SaveScreenshotAction INSTANCE = new SaveScreenshotAction();

    /** An instance of image listener. */
	private static AnalyzedImage listener = null;
    
    /** @return the single instance of this class */
    public static SaveScreenshotAction getInstance() {
        return INSTANCE;
    }

    /**
     * Constructor.
     */
    SaveScreenshotAction() {
        super("Save Screenshot", "SaveCaptureAction");
        putValue(SHORT_DESCRIPTION, "Save Screenshot");
        // Ctrl+D triggers the action.
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_D));
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_D,
                ActionEvent.CTRL_MASK));
    }

    /**
     * {@inheritDoc}
     */
    
    public final void performAction(ActionEvent event) {
    	// JTable returns selected rows in ascending order, so checking the last one is enough to
    	// see whether the final table row is included.
    	int[] rows = (ManualReportManager.getInstance()).view.content.stepTable.getSelectedRows();
        
    	//no row is selected, or last row was selected, exit action
        if (rows.length == 0 || rows[rows.length - 1] == (ManualReportManager.getInstance()).tableModel.getRowCount()-1) {
            return;
        }

        // The file to save comes from the listener, which setListener must have set beforehand. It
        // does not come from the selected rows.
        File file = listener.getFile();
        SaveImageAction saver = new SaveImageAction("Capture Screen", null, "png", file);

        try {
			saver.performAction(null);
		} catch (Exception e) {
			// Save failures are logged at debug level and reported to the user.
			_log.debug(e.getMessage());
			JOptionPane.showMessageDialog(null, "Could not save the screenshot: " + e.getMessage(),
					"Save Screenshot", JOptionPane.ERROR_MESSAGE);
		}
    }
    	
	public static void setListener(AnalyzedImage alis) {
		listener = alis;
	}
}
