/*
 * Turns one device command into a report row whose screenshot arrives later. The constructor takes
 * the roll role from the command's parameters, marks the row busy so the busy icon shows, and
 * registers itself as a monitor of the command. When visit is called back, it pulls the
 * screenshot, element rectangle and success flag from the command's results, rebuilds the
 * thumbnail at table-cell size and makes the step table redraw.
 */
package com.torlelin.image.report;

import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.deviceactions.analyzer.ElementVisitor;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagecache.ThumbnailMode;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

public class AnalyzedCommandEvent extends AnalyzedImage implements ElementVisitor {

	private Logger _log = Logger.getLogger(AnalyzedCommandEvent.class);

	DeviceCommand analyzer = null;

	/**
	 * Fields are set before addMonitor, so a callback arriving at once already sees the analyzer
	 * and the busy state.
	 */
	public AnalyzedCommandEvent(DeviceCommand commandEvent) {
		try {
			this.rollMode = (Role) commandEvent.parameters.get(ActionDataKey.MULTIPLIER_ROLE);
			this.analyzer = commandEvent;
			this.busy = true;
			commandEvent.addMonitor(this);
		} catch (Exception e) {
			_log.error("Error initializing DeviceAnalyzedCommandEvent", e);
			throw e;
		}
	}

	@Override
	public final void visit(DeviceCommand device) {
		// Reads everything from the command stored at construction, not from the visit argument.
		super.image = (CachedImage) analyzer.results.get(ActionStatus.PRE_SCREEN);

		// A rectangle in the results wins; otherwise the bounds of the consumer node in the
		// parameters are used; with neither, the rectangle stays null.
		if (analyzer.results.containsKey(ActionStatus.ELEMENT_RECTANGLE))
			super.elementRectangle = (Rectangle) analyzer.results.get(ActionStatus.ELEMENT_RECTANGLE);
		else if (analyzer.parameters.containsKey(ActionDataKey.CONSUMER)) {
			UiNode node = (UiNode) analyzer.parameters.get(ActionDataKey.CONSUMER);
			if (node != null) {
				super.elementRectangle = node.getBounds();
			}
		}
		// Only an explicit FALSE marks failure: a missing SUCCESS entry yields null, which does
		// not equal false, so success is true.
		super.success = !Boolean.valueOf(false).equals(analyzer.results.get(ActionStatus.SUCCESS));
		super.busy = false;
		int height = ManualReportManager.getInstance().view.content.stepTable.getRowHeight();
		int width = ManualReportManager.getInstance().view.content.stepTable.defaultColumnWidth;
		image.createThumbnail(elementRectangle, new Dimension(width, height),
				ThumbnailMode.SHRINK_TO_FIT);
		// Flags the new image, then tells every table listener that the data changed so the new
		// thumbnail is painted.
		imageChanged = true;
		((ReportTableModel) ManualReportManager.getInstance().view.content.stepTable
				.getModel()).fireTableDataChanged();
	}
}
