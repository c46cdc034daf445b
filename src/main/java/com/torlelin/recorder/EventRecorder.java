/*
 * Converts mouse and wheel events on a ScreenImagePanel, plus key events passed to onKeyEvent,
 * into RecordedEvent objects stamped with session, title and model, and hands each one to every
 * RecordingListener through dispatch. Outside drag mode it forwards raw low-level events: a press
 * gives MouseDown, a move or drag gives MouseMoved, and a release gives a click or double click,
 * then MouseUp, then another MouseClicked. In drag mode the press, drag and release handlers share
 * dragging, dragStart, dragStartTime and pressTime, so they must run in that order. The release
 * then records either a Swipe or an element click built from the action the device is currently
 * executing.
 */
package com.torlelin.recorder;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.mirror.Screen;
import com.torlelin.image.agent.android.adb.screen.ui.ScreenImagePanel;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.PointTarget;
import com.torlelin.image.tree.UiNode;
import com.torlelin.imagecache.CachedImage;
import com.torlelin.recorder.element.ElementInfo;

import imagestudio.actions.ScreenshotActions;

import imagestudio.model.DeviceState;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;

public class EventRecorder implements MouseListener, MouseMotionListener, MouseWheelListener
{
	private static Logger log = Logger.getLogger(EventRecorder.class);
	/**
	 * May be null, in which case dispatch drops every event.
	 */
	private RecordingListener[] listeners;
	private ScreenRecorder session;
	private String title;
	private DeviceState model;
	private boolean asciiOnly = false;
	private boolean ignoreTab = false;
	public boolean dragMode = false;
	private AbstractDevice device;

	/**
	 * Copied into isElementTarget for clicks resolved through a device action.
	 */
	private boolean elementMode = false;

	/**
	 * Publishes a mouse or keyboard event to the registered listeners.
	 * @param event
	 *            The event to be published.
	 */
	public final void dispatch(final RecordedEvent event) {
		// With no listeners the event is discarded without error.
		if (listeners == null) {
			return;
		}
		// Fills in the title only when the caller left it unset, so a title set earlier is kept.
		if (event.windowTitle == null) {
			event.windowTitle = title;
		}
		for (final RecordingListener listener : listeners) {
			listener.onRecord(event);
		}
	}

	/**
	 * listeners may be null. deviceView receives highlight and press-point drawing in drag mode
	 * and for wheel events.
	 */
	public EventRecorder(RecordingListener[] listeners, ScreenRecorder session, String title, boolean asciiOnly, boolean ignoreTab,
		DeviceState model, AbstractDevice device, boolean dragMode, boolean elementMode, ScreenImagePanel deviceView) {
		this.listeners = listeners;
		this.session = session;
		this.title = title;
		this.asciiOnly = asciiOnly;
		this.ignoreTab = ignoreTab;
		this.model = model;
		this.device = device;
		this.dragMode = dragMode;
		this.elementMode = elementMode;
		this.deviceView = deviceView;
	}

	public final void onKeyEvent(int keyCode, String keyStr) {
		log.debug("Key is: " + keyCode);
		// Key strings that are not pure ASCII are dropped when asciiOnly is set, except for
		// VK_HOME. A null keyStr always passes this filter.
		if (asciiOnly && (keyStr != null) && (!isAscii(keyStr)) && (keyCode != java.awt.event.KeyEvent.VK_HOME)) {
			return;
		}
		if (ignoreTab && (keyCode == java.awt.event.KeyEvent.VK_TAB)) {
			return;
		}
		// the same bounds object is shared by the down, press and up events
		final Rectangle bounds = new Rectangle(session.screenSource.getScreenBoundsSize());
		{
			final RecordedEvent rec = new RecordedEvent();
			rec.session = session;
			rec.windowTitle = title;
			rec.model = model;
			// Each of the three events takes its own clock reading, so the timestamps may differ
			// by a few milliseconds.
			rec.time = System.currentTimeMillis();
			rec.eventType = EventType.KeyDown;
			rec.bounds = bounds;
			rec.keyCode = keyCode;
			rec.keyName = keyStr;
			dispatch(rec);
		}
		{
			final RecordedEvent rec = new RecordedEvent();
			rec.session = session;
			rec.windowTitle = title;
			rec.model = model;
			rec.time = System.currentTimeMillis();
			rec.eventType = EventType.KeyPress;
			rec.bounds = bounds;
			rec.keyCode = keyCode;
			rec.keyName = keyStr;
			dispatch(rec);
		}
		{
			final RecordedEvent rec = new RecordedEvent();
			rec.session = session;
			rec.windowTitle = title;
			rec.model = model;
			rec.time = System.currentTimeMillis();
			rec.eventType = EventType.KeyUp;
			rec.bounds = bounds;
			rec.keyCode = keyCode;
			rec.keyName = keyStr;
			dispatch(rec);
		}

	}

	/**
	 * Encodes with the platform default charset, then decodes with a US-ASCII decoder. A fresh
	 * decoder reports malformed input, so any byte above 127 throws. For example, "é" encoded as
	 * UTF-8 gives bytes C3 A9, so the decode fails and the method returns false. An empty string
	 * returns true.
	 */
	private static boolean isAscii(String keyStr) {
		byte[] bytes = keyStr.getBytes();
		Charset charset = Charset.forName("US-ASCII");
		CharsetDecoder decoder = charset.newDecoder();
		try {
			// Convert a byte array into a character buffer
			decoder.decode(ByteBuffer.wrap(bytes));
		} catch (CharacterCodingException e) {
			return false;
		}
		return true;
	}

	@Override
	public void mouseReleased(MouseEvent e) {

		// The listener assumes it is attached to a ScreenImagePanel; any other component causes a
		// ClassCastException.
		ScreenImagePanel dv = (ScreenImagePanel) e.getComponent();
		// Input that arrives while the panel waits for a refresh is ignored.
		if (dv.pendingRefresh) {
			return;
		}
		// Converts panel coordinates to device-image coordinates, which are the coordinates that
		// get recorded.
		Point imagePt = dv.toImagePoint(e.getPoint());
		if (dragMode) {
			double distance = 0;
			if (dragging) {
				if (dragStart != null) {
					// Euclidean distance from the drag start. For example, start (10,10) and end
					// (40,50) give sqrt(900+1600) = 50.
					distance = Math.sqrt(Math.pow((dragStart.x - imagePt.x), 2) + Math.pow((dragStart.y - imagePt.y), 2));
					log.debug("Drag start: " + dragStart + " end:" + imagePt);
				}
			}
			// The snapshot is taken before the branch choice because both the swipe and the click
			// record it.
			Screen snapshot = device.getScreen(false);
			BufferedImage img = snapshot.getImage();
			// Only drags longer than 30 image pixels count as swipes. Shorter drags fall through
			// to the click path.
			if (dragging && distance > 30) {
				deviceView.setPressPoints(dragStart, imagePt, false, false);
				RecordedEvent rec = new RecordedEvent();

				rec.session = session;
				rec.windowTitle = title;
				rec.model = model;
				rec.time = e.getWhen();
				rec.eventType = EventType.Swipe;
				rec.swipeStart = dragStart;
				rec.swipeEnd = imagePt;
				// Measured from the first drag event, not from the press.
				rec.dragDuration = e.getWhen() - dragStartTime;
				rec.screenshot = new CachedImage(img);
				dispatch(rec);

			} else {
				// A click is resolved against the action the DeviceActionManager reports for this
				// device. For a MouseAction, the first entry of its containing list is taken as
				// the PointTarget. A MouseRightClick action is itself the PointTarget.
				DeviceActionManager actionExecutor = DeviceActionManager.INSTANCE;
				DeviceAction currentAction = actionExecutor.getCurrentExecutingAction(this.device);
				ElementInfo info = null;
				UiNode altElement = null;
				if (currentAction instanceof MouseAction) {
					info = ((PointTarget) ((MouseAction) currentAction).getContanningActionList().get(0)).getLocator();
					altElement = ((PointTarget) ((MouseAction) currentAction).getContanningActionList().get(0)).getTarget();
				} else if (currentAction != null && currentAction.getType().equals(ActionType.MouseRightClick)) {
					info = ((PointTarget) currentAction).getLocator();
					altElement = ((PointTarget) currentAction).getTarget();


				}
				// If neither a locator nor a target was found, nothing is recorded, but drag state
				// is still reset.
				if (info == null && altElement == null) {
					dragging = false;
					return;
				}
				UiNode target = info == null ? altElement : ImageStudioHelpers.firstNonNull(info.source, altElement);
				RecordedEvent rec = new RecordedEvent();

				rec.viaDeviceAction = true;
				rec.isElementTarget = elementMode;
				rec.session = session;
				rec.windowTitle = title;
				rec.model = model;
				rec.element = altElement;
				// A disabled element forces isElementTarget on, whatever elementMode says.
				if (altElement != null && altElement.isDisabled()) {
					rec.isElementTarget = true;
				} else if (info != null && info.element != null && info.element.isDisabled()) {
					rec.isElementTarget = true;
				}
				if (info != null) {
					rec.bounds = info.bounds;
					deviceView.setHighlightRect(info.bounds);
				}
				rec.screenshot = new CachedImage(img);
				rec.x = imagePt.x;
				rec.y = imagePt.y;
				if (info != null) {
					rec.isTextInput = info.hinted;
				}
				rec.eventType = EventType.MouseClicked;
				rec.time = e.getWhen();
				// pressTime is the value stored by the last mousePressed in drag mode, and it is
				// zero before any press.
				rec.duration = e.getWhen() - pressTime;
				// A left click in WebEventRecorder takes the locator text. Otherwise
				// WebElementLocator is queried at the locator; without a locator there is no dump.
				if (e.getButton() == MouseEvent.BUTTON1 && this instanceof WebEventRecorder) {
					try {
						// This cast assumes a MouseAction. Any exception here is logged and leaves
						// webDump null.
						rec.webDump = ((PointTarget) ((MouseAction) currentAction).getContanningActionList().get(0)).getLocatorText();

					} catch (Exception ex) {
						log.error("Can't record web element", ex);
					}

				} else {

					rec.webDump = info == null ? null : new WebElementLocator(this.device).findElementAtPosition(info, null);
				}
				// Normalises an empty or "{}" dump to null, so the later checks need only a null
				// test.
				if (rec.webDump != null && (rec.webDump.isEmpty() || rec.webDump.equals("{}"))) {
					rec.webDump = null;
				}
				if (rec.webDump != null) {
					long time = rec.time;
					WebDumpElement el = WebDumpElement.deserialize(rec.webDump);
					// A dump describing an input element of type text marks the event as text
					// input, even if the locator was not hinted.
					if (el != null && el.tagName != null && el.type != null && el.tagName.equalsIgnoreCase("input")
						&& el.type.equalsIgnoreCase("text")) {
						rec.isTextInput = true;
					}
				}

				rec.action = ScreenshotActions.capture(this.device, target, false);
				// Every button other than BUTTON1, including the middle button, is labelled
				// "Right".
				if (e.getButton() == MouseEvent.BUTTON1) {
					rec.button = "Left";

				} else {
					rec.button = "Right";

				}
				if (info != null) {
					rec.attributes = info.attributes;
				}

				dispatch(rec);

			}
			// Cleared after both branches, so the next drag records a new start point.
			dragging = false;
			return;
		}
		log.debug("Record release " + imagePt);
		log.debug("mouseClicked");
		RecordedEvent rec = new RecordedEvent();
		rec.session = session;
		rec.windowTitle = title;
		rec.model = model;
		rec.time = e.getWhen();
		// new Rectangle(Dimension) places the bounds at the origin with the screen source's size.
		Rectangle bounds = new Rectangle(session.screenSource.getScreenBoundsSize());
		rec.bounds = bounds;
		rec.x = imagePt.x;
		rec.y = imagePt.y;
		// Only a click count of exactly 2 becomes a double click. Counts of 3 or more are recorded
		// as a plain click.
		if (e.getClickCount() == 2) {
			rec.eventType = EventType.MouseDoubleClick;
		} else {
			rec.eventType = EventType.MouseClicked;
		}
		if (e.getButton() == MouseEvent.BUTTON1) {
			rec.button = "Left";
		} else {
			rec.button = "Right";
		}
		dispatch(rec);

		log.debug("mouseReleased");
		// A fresh object is used for each event, so listeners that keep an earlier event do not
		// see it overwritten.
		rec = new RecordedEvent();
		rec.session = session;
		rec.model = model;
		rec.windowTitle = title;
		rec.time = e.getWhen();
		bounds = new Rectangle(session.screenSource.getScreenBoundsSize());
		rec.bounds = bounds;
		rec.x = imagePt.x;
		rec.y = imagePt.y;
		rec.eventType = EventType.MouseUp;
		if (e.getButton() == MouseEvent.BUTTON1) {
			rec.button = "Left";
		} else {
			rec.button = "Right";
		}
		dispatch(rec);

		// click
		log.debug("mouseClicked");
		rec = new RecordedEvent();
		rec.session = session;
		rec.model = model;
		rec.windowTitle = title;
		rec.time = e.getWhen();
		bounds = new Rectangle(session.screenSource.getScreenBoundsSize());
		rec.bounds = bounds;
		rec.x = imagePt.x;
		rec.y = imagePt.y;
		rec.eventType = EventType.MouseClicked;
		if (e.getButton() == MouseEvent.BUTTON1) {
			rec.button = "Left";
		} else {
			rec.button = "Right";
		}
		dispatch(rec);

	}


	@Override
	public void mousePressed(MouseEvent e) {
		ScreenImagePanel dv = (ScreenImagePanel) e.getComponent();
		if (dv.pendingRefresh) {
			return;
		}
		Point imagePt = dv.toImagePoint(e.getPoint());
		// In drag mode a press only records its time for the click duration. No MouseDown event is
		// dispatched.
		if (dragMode) {
			pressTime = e.getWhen();
			return;
		}
		log.debug("mousePressed");
		final RecordedEvent rec = new RecordedEvent();
		rec.session = session;
		rec.model = model;
		rec.windowTitle = title;
		rec.time = e.getWhen();
		rec.x = imagePt.x;
		rec.y = imagePt.y;
		rec.eventType = EventType.MouseDown;
		if (e.getButton() == MouseEvent.BUTTON1) {
			rec.button = "Left";
		} else {
			rec.button = "Right";
		}
		// Kept so that listeners can tell repeated presses apart.
		rec.clickCount = e.getClickCount();
		dispatch(rec);

	}

	/**
	 * Invoked when the mouse exits a component.
	 */
	@Override
	public void mouseExited(MouseEvent arg0) {
		// Ignore
	}

	/**
	 * Invoked when the mouse enters a component.
	 */
	@Override
	public void mouseEntered(MouseEvent arg0) {
		// Ignore
	}

	/**
	 * Invoked when the mouse is clicked on a component.
	 */
	@Override
	public void mouseClicked(MouseEvent arg0) {
		// Ignore
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// In drag mode, plain moves are not recorded at all.
		if (dragMode) {

			return;
		}
		ScreenImagePanel dv = (ScreenImagePanel) e.getComponent();
		Point imagePt = dv.toImagePoint(e.getPoint());
		RecordedEvent rec = new RecordedEvent();
		rec.session = session;
		rec.windowTitle = title;
		rec.model = model;
		rec.time = e.getWhen();

		rec.x = imagePt.x;
		rec.y = imagePt.y;

		rec.eventType = EventType.MouseMoved;
		dispatch(rec);
	}

	/**
	 * Wheel events are recorded in both modes, and the pendingRefresh flag is not consulted here.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		log.debug("mouseWheelMoved");
		ScreenImagePanel dv = (ScreenImagePanel) e.getComponent();
		Point imagePt = dv.toImagePoint(e.getPoint());
		RecordedEvent rec = new RecordedEvent();
		rec.session = session;
		rec.windowTitle = title;
		rec.model = model;
		rec.time = e.getWhen();
		rec.x = imagePt.x;
		rec.y = imagePt.y;
		rec.eventType = EventType.MouseWheel;
		// Negative wheel rotation means scrolling up. For example, rotation -3 gives scrollUp true
		// and wheelAmount 60.
		rec.scrollUp = e.getWheelRotation() < 0;
		boolean scrollUp = rec.scrollUp;
		rec.wheelAmount = 20 * Math.abs(e.getWheelRotation());
		// Draws a fixed 200-pixel vertical indicator centred on the pointer. The last argument is
		// true when scrolling down.
		Point start = new Point(imagePt.x, imagePt.y - 100);
		Point end = new Point(imagePt.x, imagePt.y + 100);
		deviceView.setPressPoints(start, end, true, !rec.scrollUp);
		dispatch(rec);
	}

	/**
	 * Gesture state shared by mousePressed, mouseDragged and mouseReleased in drag mode.
	 */
	private boolean dragging = false;
	private Point dragStart = null;
	private long dragStartTime = 0;
	/**
	 * The null initialiser runs before the constructor body, so the constructor's assignment is
	 * the value that stays.
	 */
	private ScreenImagePanel deviceView = null;
	private long pressTime;

	@Override
	public void mouseDragged(MouseEvent e) {
		ScreenImagePanel dv = (ScreenImagePanel) e.getComponent();
		Point imagePt = dv.toImagePoint(e.getPoint());
		if (dv.pendingRefresh) {
			return;
		}
		if (dragMode) {
			// Only the first drag event of a gesture stores the start point and time. Later ones
			// are ignored until the release resets dragging.
			if (!dragging) {
				dragging = true;
				dragStart = dv.toImagePoint(e.getPoint());
				dragStartTime = e.getWhen();
			}
			return;
		}

		// Outside drag mode, each drag step is recorded as an ordinary MouseMoved event.
		RecordedEvent rec = new RecordedEvent();
		rec.session = session;
		rec.windowTitle = title;
		rec.model = model;
		rec.time = e.getWhen();

		rec.x = imagePt.x;
		rec.y = imagePt.y;

		rec.eventType = EventType.MouseMoved;
		dispatch(rec);
	}
}
