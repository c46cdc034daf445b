/*
 * Builds the manual report pane: the report toolbar above a scrolling step table, plus window-wide
 * Ctrl+Z and Ctrl+Y bindings for undo and redo. Without the manual report license feature the
 * constructor stops early and leaves an empty panel.
 */
package com.torlelin.image.report;

import com.torlelin.License.LicenseManager;

import imagestudio.LicenseFeature;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;

public final class ReportPanel extends JPanel {

	/**
	 * Field initializers run before the constructor body, so stepTable and stepToolbar exist even
	 * when the license check returns early.
	 */
	public StepTable stepTable = new StepTable();	
	public ReportToolbar stepToolbar = new ReportToolbar();
	JScrollPane tableScrollPane;

	public ReportPanel() {
		super();
		
		if (!LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.MANUAL_REPORT)) {return;
		}	

		setLayout(new BorderLayout());
		setOpaque(false);
		
		add(stepToolbar, BorderLayout.NORTH);

		tableScrollPane = new JScrollPane(stepTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		stepTable.setFillsViewportHeight(true);
		stepTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		add(tableScrollPane, BorderLayout.CENTER);
		
		// WHEN_IN_FOCUSED_WINDOW makes the shortcuts fire whenever any component in this panel's
		// window has focus, not only the table.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control Z"), "UndoAction");
		getActionMap().put("UndoAction", new UndoAction(this, "UndoAction", "UndoAction"));

		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("control Y"), "RedoAction");
		getActionMap().put("RedoAction", new RedoAction(this, "RedoAction", "RedoAction"));
	}
}
