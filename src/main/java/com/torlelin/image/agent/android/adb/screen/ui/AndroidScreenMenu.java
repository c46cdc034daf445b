package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.image.xpath.NodeTree;
import com.torlelin.image.xpath.SelectionListener;

import imagestudio.model.DeviceState;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

/**
 * The screen image (with its menus) of a mirrored device window (BaseDeviceFrame): the frames that
 * the device's screen stream hands on, scaled by the target rate, and, in hierarchy (object spy)
 * mode, the element tree of the dump drawn over the frozen frame, where a press selects an element.
 */
public class AndroidScreenMenu extends ScreenImagePanel implements SelectionListener {

	private static final long serialVersionUID = 1L;

	/** The dump whose elements are drawn and selected in hierarchy mode, else null. */
	public NodeTree screenView;
	/** Whether the last frame was wider than high. */
	public boolean landscape;

	public AndroidScreenMenu(Frame frame, AbstractDevice device, DeviceState state) {
		super(frame, device, state);
	}

	public void setConnect(boolean connected) {
		setConnected(connected);
	}

	/** The scale at which frames are drawn (1 is full size). */
	public void setTargetRate(double rate) {
		fitZoom = rate;
		zoom = rate;
		revalidate();
	}

	/** Shows a new frame; in hierarchy mode the frozen frame stays. */
	public void handleNewImage(Dimension size, BufferedImage frame, boolean landscape) {
		this.landscape = landscape;
		updateImage(size, frame, false);
	}

	/** Replaces the handler that hands the mouse on this panel to the device. */
	public void resetMouseAdapter(AbstractDevice device) {
		if (deviceListener != null) {
			removeMouseListener(deviceListener);
			removeMouseMotionListener(deviceListener);
			removeMouseWheelListener(deviceListener);
			deviceListener = null;
		}
		installDeviceListener(device);
	}

	public void setOutOfFocus(boolean outOfFocus) {
		setHasFocus(!outOfFocus);
	}

	/** Clears what was drawn over the frame: the selection, the highlight and the arrow. */
	public void initScene() {
		clearCachedElement();
		highlightRect = null;
		pressPoint1 = null;
		pressPoint2 = null;
		repaint();
	}

	public void setScreenView(NodeTree screenView) {
		this.screenView = screenView;
	}

	public void setHierarcyMode(boolean hierarchyMode) {
		setExtractionMode(hierarchyMode);
	}

	/**
	 * Dumps the screen again into the hierarchy view: the device's instrumented dump, or with
	 * instrumented false only the non-instrumented one. Does nothing outside hierarchy mode.
	 */
	public void toggleDump(boolean instrumented) {
		NodeTree view = screenView;
		if (view == null) {
			return;
		}
		view.setDump(device.getDump(DumpOptions.builder().nonInstrumentedOnly(!instrumented).build()));
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		NodeTree view = screenView;
		if (extractionMode && view != null) {
			view.paint(g, zoom, new Rectangle(0, 0, getWidth(), getHeight()), 0, 0);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (extractionMode && extractionHandler == null) {
			if (screenView != null) {
				screenView.selectAt(e.getX(), e.getY(), zoom);
				repaint();
			}
			return;
		}
		super.mousePressed(e);
	}
}
