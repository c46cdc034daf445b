/*
 * Lets the user hold Ctrl and drag a successful step onto a failed step in the same column of the
 * step table. The press records the start cell and prepares two cursor images from its thumbnail;
 * the drag switches between them to show whether a drop would be accepted; the release copies
 * image, swipe and rectangle into the target, marks it successful and removes the source row. Ctrl
 * state comes from a CtrlKeyTracker registered globally, and every event without Ctrl resets the
 * gesture.
 */
package com.torlelin.image.report;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.ImageUtils;

import imagestudio.ImageStudioApp;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class CellDragHandler extends MouseAdapter {

	private static Logger _log = Logger.getLogger(CellDragHandler.class);
	/**
	 * Badge icons drawn over the cursor thumbnails; a failed read leaves them null.
	 */
	private static URL failedIconUrl = ImageStudioApp.class.getResource("/imagestudio/resources/failed-icon.png");
	private static BufferedImage failedIcon;
	static {
		try {
			failedIcon = ImageIO.read(failedIconUrl);
		} catch (IOException e) {
			// icon stays null
		}
	}
	private static URL okIconUrl = ImageStudioApp.class.getResource("/imagestudio/resources/ok-icon.png");
	private static BufferedImage okIcon;
	static {
		try {
			okIcon = ImageIO.read(okIconUrl);
		} catch (IOException e) {
			// icon stays null
		}
	}
	
	private Image errCursorImage = null;
	private Image okCursorImage = null;

	private StepTable table;
	private ReportTableModel tableModel;
	boolean ctrlPressed = false;

	/**
	 * -1 means no gesture is in progress; reset restores these values.
	 */
	private int startColumn = -1;
	private int startRow = -1;

	private int endColumn = -1;
	private int endRow = -1;

	public CellDragHandler(StepTable table) {
		// The tracker sees key events for the whole application, so Ctrl is tracked even when the
		// table lacks focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new CtrlKeyTracker(this));
		this.table = table;
		this.tableModel = (ReportTableModel) table.getModel();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (!ctrlPressed) {
			reset();
			return;
		}
		e.consume();
		int row = table.rowAtPoint(e.getPoint());
		int col = table.columnAtPoint(e.getPoint());
		endColumn = col;
		endRow = row;
		AnalyzedImage endCell = null;
		try {
			// An end point outside any cell leaves endCell null, which selects the error cursor.
			endCell = tableModel.getCell(endRow, endColumn);
		} catch (Exception e2) {
			// nothing
		}
		try {
			AnalyzedImage startCell = tableModel.getCell(startRow, startColumn);
			// The ok cursor needs all of: a different cell, the same column, a failed target and a
			// successful source.
			if (endCell != null && !endCell.equals(startCell)
					&& startColumn == endColumn && !endCell.isSuccess() && startCell.isSuccess()) {
				Cursor cursor = Toolkit.getDefaultToolkit().
						createCustomCursor(okCursorImage, new Point(0, 0), "imgOk");
				table.setCursor(cursor);
			}
			else {
				Cursor cursor = Toolkit.getDefaultToolkit().
						createCustomCursor(errCursorImage, new Point(0, 0), "imgErr");
				table.setCursor(cursor);
			}
		} catch (Exception e1) {
			_log.error("Can't refresh", e1);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (!ctrlPressed) {
			reset();
			return;
		}
		e.consume();
		this.startRow = table.rowAtPoint(e.getPoint());
		this.startColumn = table.columnAtPoint(e.getPoint());
		
		try {
			AnalyzedImage analyzedImage = tableModel.getCell(startRow, startColumn);
			BufferedImage thumbnail = ImageStudioHelpers.copyImage((BufferedImage) analyzedImage.getThumbnailImage());
			// Asks the toolkit for its preferred cursor size; the thumbnail is scaled to it and
			// the badge is drawn at offset (10,10).
			Dimension dim = Toolkit.getDefaultToolkit().getBestCursorSize(0, 0);
			BufferedImage okCopy = ImageUtils.resize(thumbnail, dim.width, dim.height);
			okCursorImage = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
			okCursorImage.getGraphics().drawImage(okCopy, 0, 0, null);
			okCursorImage.getGraphics().drawImage(okIcon, 10, 10, null);
			
			BufferedImage errCopy = ImageUtils.resize(ImageStudioHelpers.copyImage((BufferedImage) analyzedImage.getThumbnailImage()), dim.width, dim.height);
			errCursorImage = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
			errCursorImage.getGraphics().drawImage(errCopy, 0, 0, null);
			errCursorImage.getGraphics().drawImage(failedIcon, 10, 10, null);
		} catch (Exception e1) {
			_log.debug("Can't refresh", e1);
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (!ctrlPressed) {
			reset();
			return;
		}
		e.consume();
		this.endRow = table.rowAtPoint(e.getPoint());
		this.endColumn = table.columnAtPoint(e.getPoint());

		// Dropping into another column cancels the gesture without touching any cell.
		if (startColumn != endColumn) {
			reset();
			return;
		}
		AnalyzedImage startCell = null, endCell = null;
		try {
			startCell = tableModel.getCell(startRow, startColumn);
			endCell = tableModel.getCell(endRow, endColumn);
		} catch (Exception e1) {
			// Nothing.
		}

		if (startCell != null && startCell.isSuccess() 
				&& endCell != null && !endCell.isSuccess()) {
			// Image is set before rectangle and swipe so each thumbnail rebuild uses the new
			// image; setSuccess then clears the busy state.
			endCell.setImage(startCell.getImage());
			endCell.imageChanged = true;
			endCell.setSwipe(startCell.getSwipePoint(true), startCell.getSwipePoint(false));
			endCell.setElementRectangle(startCell.getElementRectangle());
			endCell.setSuccess(true);
			// Passes startRow as both bounds, so the call covers only the source row.
			tableModel.removeRows(startRow, startRow);
		}
		reset();

	}

	/**
	 * Restores the default cursor and drops the prepared cursor images with the positions.
	 */
	private void reset() {
		table.setCursor(Cursor.getDefaultCursor());
		this.startColumn = -1;
		this.startRow = -1;

		this.endColumn = -1;
		this.endRow = -1;
		errCursorImage = null;
		okCursorImage = null;
	}
}
