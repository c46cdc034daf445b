/*
 * Holds the screenshot of one report step together with its optional element rectangle, swipe
 * arrow, mark point and success and busy flags. A thumbnail sized to the step table's row height
 * and default column width is rebuilt on every change of image, rectangle or swipe, so the table
 * cell matches the current state. The annotated full-size image is instead drawn on demand from
 * the same fields. Error and busy images are loaded once for the class and shown in place of the
 * thumbnail while a step has failed or is still running.
 */
package com.torlelin.image.report;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.multiplier.Role;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.imagecache.ThumbnailMode;

import imagestudio.ImageStudioApp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class AnalyzedImage {

	private static BufferedImage errorImage;
	private static BufferedImage busyImage;

	private static Logger _log = Logger.getLogger(AnalyzedImage.class);

	static {
		URL errorDialog = ImageStudioApp.class.getResource("/imagestudio/resources/errorDialog.png");
		URL busyIcon = ImageStudioApp.class.getResource("/imagestudio/resources/busyicons/busy.jpg");
		try {
			errorImage = ImageIO.read(errorDialog);
			busyImage = ImageIO.read(busyIcon);
		} catch (IOException e) {
			_log.error("Can't read images", e);
		}
	}

	public Role rollMode = Role.NO_ROLL;
	/**
	 * Set whenever a new image is stored; nothing in this class clears it.
	 */
	public boolean imageChanged = false;
	private ReportPreviewDialog overlay = null;

	protected CachedImage image = null;
	protected String videoPath = null;

	protected Rectangle elementRectangle = null;

	protected boolean success = true;
	private Point swipeStart = null;
	private Point swipeEnd = null;
	protected Point markPoint = null;
	protected boolean busy = false;

	public AnalyzedImage(BufferedImage image, Rectangle elementRectangle) {
		this(new CachedImage(image), elementRectangle);
	}

	public AnalyzedImage(BufferedImage image, Rectangle elementRectangle, String videoPath) {
		this(new CachedImage(image), elementRectangle, videoPath);
	}

	private AnalyzedImage(CachedImage image, Rectangle elementRectangle) {
		this(image, elementRectangle, null);
	}

	/**
	 * Builds the thumbnail, then copies any video into a "video" folder under the report path. A
	 * failed copy is only printed, and the original path is still recorded.
	 */
	private AnalyzedImage(CachedImage image, Rectangle elementRectangle, String videoPath) {
		this.image = image;
		this.elementRectangle = elementRectangle;
		int height = ManualReportManager.getInstance().view.content.stepTable.getRowHeight();
		int width = ManualReportManager.getInstance().view.content.stepTable.defaultColumnWidth;
		this.image.createThumbnail(elementRectangle, new Dimension(width, height),
				ThumbnailMode.SHRINK_TO_FIT);
		if (image != null)
			imageChanged = true;
		if (videoPath != null) {
			try {
				String newFolder = ManualReportManager.getInstance().reportPath + File.separator + "video";
				File videoFile = new File(videoPath);
				FileUtils.copyFileToDirectory(videoFile, new File(newFolder));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.videoPath = videoPath;

	}

	/**
	 * Leaves image null; AnalyzedCommandEvent fills it in later through visit.
	 */
	public AnalyzedImage() {
	}

	public final boolean isSuccess() {
		return success;
	}

	/**
	 * Also ends the busy state, so the thumbnail switches to the real result.
	 */
	public final void setSuccess(boolean success) {
		this.success = success;
		this.busy = false;
	}

	public final ReportPreviewDialog getOverlay() {
		return overlay;
	}

	public final ReportPreviewDialog setOverlay(ReportPreviewDialog overlay) {
		this.overlay = overlay;
		return this.overlay;
	}

	/**
	 * The red rectangle takes priority over the swipe arrow. When element marking is disabled
	 * globally, the arrow is drawn instead if both swipe points are set.
	 */
	public final BufferedImage getAnnotatedImage() {
		BufferedImage bufferedImage = (BufferedImage) (image == null?null:image.getImage());
		BufferedImage retVal = bufferedImage;
		if (elementRectangle != null && !ImageStudioApp.isElementMarkingDisabled()) {
			retVal = ImageStudioHelpers.drawRectangle(
					retVal,
					elementRectangle,
					Color.RED);

		} else if (swipeStart != null && swipeEnd != null) {
			retVal = ImageStudioHelpers.drawRedArrow(
					retVal,
					swipeStart,
					swipeEnd,
					true);
		}
		// The mark is drawn on a copy. For markPoint (100,100): a 4-pixel dot, a cross from
		// (78,78) to (122,122) and from (78,122) to (122,78), and a circle spanning 75 to 125 on
		// both axes.
		if (this.markPoint != null && retVal != null) {
			// small dot, a cross and a circle around the marked point
			BufferedImage marked = ImageStudioHelpers.copyImage(retVal);
			Graphics2D graphics = marked.createGraphics();
			graphics.setColor(Color.RED);
			graphics.setStroke(new BasicStroke(4f));
			graphics.drawOval(markPoint.x - 2, markPoint.y - 2, 4, 4);
			graphics.setStroke(new BasicStroke(5f));
			graphics.drawLine(markPoint.x - 22, markPoint.y - 22, markPoint.x + 22, markPoint.y + 22);
			graphics.drawLine(markPoint.x - 22, markPoint.y + 22, markPoint.x + 22, markPoint.y - 22);
			graphics.drawOval(markPoint.x - 25, markPoint.y - 25, 50, 50);
			retVal = marked;
		}
		return retVal;
	}

	public final BufferedImage getImage() {
		return image.getImage();
	}

	/**
	 * Only the annotated path catches and logs save errors; the plain path hands off to
	 * CachedImage.saveToFile.
	 */
	public final void saveImage(File f, boolean annotated) {
		if (annotated) {
			BufferedImage annoImage = getAnnotatedImage();
			try {
				ImageUtils.saveImage(annoImage, f);
			} catch (Exception e) {
				_log.error("Can't save image to " + f, e);
			}
		} else {
			image.saveToFile(f);
		}
	}

	/**
	 * Keeps the current rectangle and rebuilds the thumbnail with it.
	 */
	public final void setImage(BufferedImage image) {
		this.image = new CachedImage(image);
		imageChanged = true;

		int height = ManualReportManager.getInstance().view.content.stepTable.getRowHeight();
		int width = ManualReportManager.getInstance().view.content.stepTable.defaultColumnWidth;
		this.image.createThumbnail(elementRectangle, new Dimension(width, height),
				ThumbnailMode.SHRINK_TO_FIT);
	}

	public final Rectangle getElementRectangle() {
		return elementRectangle;
	}

	public final void setElementRectangle(Rectangle rect) {
		this.elementRectangle = rect;

		int height = ManualReportManager.getInstance().view.content.stepTable.getRowHeight();
		int width = ManualReportManager.getInstance().view.content.stepTable.defaultColumnWidth;
		image.createThumbnail(this.elementRectangle, new Dimension(width, height),
				ThumbnailMode.SHRINK_TO_FIT);
	}

	public final void setSwipe(Point start, Point end) {
		this.swipeStart = start;
		this.swipeEnd = end;
		int height = ManualReportManager.getInstance().view.content.stepTable.getRowHeight();
		int width = ManualReportManager.getInstance().view.content.stepTable.defaultColumnWidth;
		image.createThumbnail(elementRectangle, new Dimension(width, height),
				ThumbnailMode.SHRINK_TO_FIT);
	}

	/**
	 * Failure outranks busy, so a step that is failed and busy at once shows the error image.
	 */
	public final Image getThumbnailImage() {
		return !success?errorImage:
				busy?busyImage:
				image.thumbnail;
	}

	/**
	 * true returns the swipe start, false the swipe end.
	 */
	public final Point getSwipePoint(boolean bla) {
		return bla?swipeStart:swipeEnd;
	}

	public final File getFile() {
		return image.imageFile.file;
	}
}
