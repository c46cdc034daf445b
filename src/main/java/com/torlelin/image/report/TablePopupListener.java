/*
 * Mouse handling for the step table. A press records the column under the pointer; a popup trigger
 * builds a context menu for deleting rows, adding a row above and saving the screenshot. A double
 * click opens the selected step's image for the selected device in a preview dialog, or its video
 * in the desktop's default application. Columns from index 2 onward map to devices in model order,
 * the lead row maps to a step, and the last row yields no step.
 */
package com.torlelin.image.report;

import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.torlelin.device.AbstractDevice;
import com.torlelin.License.ImageStudioHelpers;

final class TablePopupListener extends MouseAdapter {
	/**
	 * Column under the pointer at the last press; -1 before any press.
	 */
	private int col = -1;
	private StepTable owner;

	TablePopupListener(StepTable table) {
		this.owner = table;
	}

	public final void mousePressed(MouseEvent event) {
		// The column is read from the manager's step table, not from the owner.
		this.col = ManualReportManager.getInstance().view.content.stepTable
				.columnAtPoint(event.getPoint());
	}

	public final void mouseReleased(MouseEvent event) {
		// Cleared first so that an image from an earlier popup cannot enable Save.
		this.owner.selectedImage = null;
		if (event.isPopupTrigger() && this.owner.getSelectedRows().length > 0) {
			ReportStep step = getSelectedStep();

			AbstractDevice dev = findDeviceAt(false, col);
			if (dev != null && step != null) {
				// Images are keyed by device serial; the step may have none for this device,
				// leaving the selection null.
				this.owner.selectedImage = step.devices.get(dev
						.getDeviceInfo().getSerialNumber());
			} else {
				this.owner.selectedImage = null;
			}

			this.owner.popupMenu = new JPopupMenu();
			this.owner.popupMenu.setName("popupMenu");

			this.owner.removeMenuItem = new JMenuItem();
			this.owner.removeMenuItem.setName("deleteRows");
			// Delete is enabled only when the last selected row is not the table's last row. For
			// example, with 5 rows and selection [1, 4], index 4 equals 4, so Delete is disabled;
			// JTable returns selected rows in ascending order.
			DeleteRowsAction.getInstance().setEnabled(
					(this.owner.getSelectedRows()[this.owner
							.getSelectedRows().length - 1] != this.owner.model
							.getRowCount() - 1));
			this.owner.removeMenuItem.setAction(DeleteRowsAction.getInstance());
			this.owner.popupMenu.add(this.owner.removeMenuItem);

			this.owner.copyMenuItem = new JMenuItem();
			this.owner.copyMenuItem.setName("addRows");
			this.owner.copyMenuItem.setAction(AddRowAboveAction.getInstance());
			this.owner.popupMenu.add(this.owner.copyMenuItem);

			this.owner.editMenuItem = new JMenuItem();
			this.owner.editMenuItem.setName("saveScreenshot");

			SaveScreenshotAction.getInstance().setListener(
					this.owner.selectedImage);
			// Save is offered only when the popup is over a cell that has an image.
			SaveScreenshotAction.getInstance().setEnabled((this.owner.selectedImage != null));
			this.owner.editMenuItem.setAction(SaveScreenshotAction.getInstance());
			this.owner.popupMenu.add(this.owner.editMenuItem);

			this.owner.popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}
	}

	public final void mouseClicked(MouseEvent event) {
		if (event.getClickCount() != 2)
			return;

		ReportStep step = getSelectedStep();

		// A double click uses the column selection's lead index rather than the pressed column.
		AbstractDevice dev = findDeviceAt(true, -1);
		if (step == null || dev == null)
			return;
		AnalyzedImage image = step.devices.get(dev.getDeviceInfo()
				.getSerialNumber());
		try {
			final ReportPreviewDialog overlay;

			// An already visible dialog for this image is brought forward instead of opening a
			// second one.
			if ((overlay = image.getOverlay()) != null && overlay.isVisible()) {
				this.owner._log.debug("Sending step window to front.");
				overlay.toFront();

				return;
			}

			// limit the number of step windows open at the same time
			int count = 0;
			for (ReportStep s : this.owner.model.entries) {
				for (AnalyzedImage deviceImage : s.devices.values()) {
					if ((deviceImage == null)
							|| (deviceImage.getOverlay() == null)
							|| (!deviceImage.getOverlay().isVisible()))
						continue;
					count++;
					// Visible dialogs are counted across all steps and devices; the request is
					// refused as soon as the count reaches 20, so at most 20 stay open.
					if (count < 20)
						continue;
					this.owner._log
							.debug("Too many step windows are opened. request denied.");
					ImageStudioHelpers
							.reportError(
									"Too many step windows are opened.\nPlease close other windows and try again.",
									"Openning window denied");
					return;
				}
			}

			try {
				// The result is discarded; a failure is only logged and the window still opens.
				image.getAnnotatedImage();
			} catch (Exception e) {
				this.owner._log.error("Image not available for this step");
			}
			this.owner._log.debug("Openning step window.");

			if(image.videoPath == null)
			{
				// The dialog is stored on the image, which is what the visibility check above
				// finds on the next double click.
				final ReportPreviewDialog previewDialog = image.setOverlay(new ReportPreviewDialog(
						step.id, dev));
				previewDialog.setLocationRelativeTo(null);
				previewDialog.setVisible(true);
			}
			else
			{
				String path = image.videoPath;
				
				Desktop dp = null;
				if(Desktop.isDesktopSupported())
					dp = Desktop.getDesktop();
				
				// Without desktop support or the OPEN action, the video request does nothing.
				if(dp != null && dp.isSupported(Desktop.Action.OPEN))
				{
					// let the desktop open the video with its default application
					try {
						File f = new File(path);
						dp.open(f);
					} catch (Exception e) {
						owner._log.error(e);
					}
				}
			}
		} catch (Exception e) {
			this.owner._log.error(e);
		}
	}

	// the first two columns hold no device
	private AbstractDevice findDeviceAt(boolean useSelectedColumn, int column) {
		if (useSelectedColumn)
			column = this.owner.self.getColumnModel().getSelectionModel()
					.getLeadSelectionIndex();

		if (column < 2)
			return null;

		// Column c maps to device c - 2 in iteration order, e.g. column 3 gives the second device.
		// A column past the end gives null, and the device list stays locked while it is walked.
		AbstractDevice dev = null;
		int i = 0;
		synchronized (this.owner.model.devices) {
			for (AbstractDevice tmp : this.owner.model.devices) {
				if (i == column - 2) {
					dev = tmp;
					break;
				}
				i++;
			}
		}
		return dev;
	}

	// the last row of the table is not a step
	private ReportStep getSelectedStep() {
		int selectedRow = this.owner.self.getSelectionModel()
				.getLeadSelectionIndex();
		// No selection (negative) and the table's last row both give a null step.
		if ((selectedRow == this.owner.self.getRowCount() - 1)
				|| (selectedRow < 0))
			selectedRow = -1;

		ReportStep step = null;
		if (selectedRow >= 0)
			step = (ReportStep) this.owner.model.entries.get(selectedRow);
		return step;
	}
}
