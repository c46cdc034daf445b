package com.torlelin.image.report;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;

/**
 * The dialog for viewing reports for the currently opened project.
 */
public final class ReportDialog extends JDialog {

    /**
     * The minimum height of this dialog.
     */

    private int minHeight = 180;

    /**
     * The minimum width of this dialog.
     */
    private int minWidth = 440;

    /**
     * The initial height of this dialog.
     */
    private int DEFAULT_HEIGHT = 500;

    /** The content of the dialog: report table and stepToolbar. */
    public ReportPanel content;
    
    
    /**
     * Constructor.
     * @param frame The parent frame.
     */
    public ReportDialog(Frame frame) {
    	super(frame, "Report");

        // Closing only hides the dialog, so it and its panel are kept for reuse. windowClosed
        // fires only on dispose().
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        // Starts at 440x500 and can shrink no smaller than 440x180.
        setSize(minWidth, DEFAULT_HEIGHT);
        setResizable(true);

        
        this.content = new ReportPanel();
        setContentPane(content);
        setMinimumSize(new Dimension(minWidth, minHeight));

        addWindowListener(new ReportDialogCloseListener(this));
    }
}
