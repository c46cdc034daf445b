/*
 * Turns mouse, wheel and key input on a device panel into RecorderAction objects and hands each
 * one to every registered RecorderListener through notifyListeners. Mouse positions are converted
 * to device points by the DevicePanel that fired the event. With dragMode off, presses, releases,
 * moves and drags produce low-level actions directly. With it on, mousePressed, mouseDragged and
 * mouseReleased share pressTime, dragging, dragStart and dragStartTime, so each release becomes
 * either one Swipe or one MouseClicked built from the last action ActionTracker holds for the
 * device. Keys come in through recordKey, which emits a down, press and up triple.
 */
package com.torlelin.recorder;

import com.torlelin.device.Device;
import com.torlelin.device.DevicePanel;
import com.torlelin.device.elements.ElementResolver;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpElement;
import com.torlelin.image.deviceactions.ActionTracker;
import com.torlelin.image.deviceactions.model.ClickAction;
import com.torlelin.image.deviceactions.model.CompositeAction;
import com.torlelin.image.deviceactions.model.DeviceAction;
import com.torlelin.image.deviceactions.model.DeviceActionType;
import com.torlelin.imagestudio.model.StudioModel;
import com.torlelin.imaging.ScreenImage;
import com.torlelin.recorder.search.SearchResult;

import imagestudio.actions.ActionLauncher;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.log4j.Logger;

public class InputRecorder implements MouseListener, MouseMotionListener, MouseWheelListener {

    public boolean isDragMode() {
        return dragMode;
    }

    /**
     * Does nothing when no listener array was given. Otherwise it fills in the recorder's title if
     * the action has none, then passes the same action object to each listener in array order.
     */
    public void notifyListeners(RecorderAction a) {
        if (listeners == null) {
            return;
        }
        if (a.title == null) {
            a.title = title;
        }
        for (RecorderListener b : listeners) {
            b.onAction(a);
        }
    }

    static Logger log = Logger.getLogger(InputRecorder.class);

    RecorderListener[] listeners;
    ScreenSource screenSource;
    String title;
    StudioModel studioModel;
    /**
     * When set, recordKey drops keys whose name is not ASCII.
     */
    boolean asciiOnly = false;
    boolean skipTab = false;
    /**
     * Chooses between the swipe/click path and the low-level event path in the press, release,
     * move and drag handlers; mouseWheelMoved ignores it.
     */
    boolean dragMode = false;
    boolean suspended = false;
    Device device;
    boolean webRecording = false;

    /**
     * Draws swipe and highlight feedback. The mouse handlers instead take the panel used for lock
     * checks and coordinate conversion from the event source.
     */
    DevicePanel panel = null;


    public InputRecorder(RecorderListener[] listeners, ScreenSource source, String title, boolean asciiOnly, boolean skipTab, StudioModel studioModel, Device device, boolean dragMode, boolean webRecording,
                         DevicePanel panel) {
        this.listeners = listeners;
        this.screenSource = source;
        this.title = title;
        this.asciiOnly = asciiOnly;
        this.skipTab = skipTab;
        this.studioModel = studioModel;
        this.device = device;
        this.dragMode = dragMode;
        this.webRecording = webRecording;
        this.panel = panel;
    }

    /**
     * Emits KeyDown, KeyPress and KeyUp in that order. Each is a new action with its own time, but
     * all three share one bounds rectangle copied from the screen bounds. A null name passes the
     * ASCII filter.
     */
    public void recordKey(int keyCode, String name) {
        log.debug("Key is: " + keyCode);
        if (asciiOnly && name != null && !isAscii(name)) {
            // key code 36 is recorded even when its name is not ASCII
            if (keyCode != 36) {
                return;
            }
        }
        // With skipTab set, the Tab key produces no actions at all.
        if (skipTab && keyCode == KeyEvent.VK_TAB) {
            return;
        }

        RecorderAction a = new RecorderAction();
        a.screenSource = screenSource;
        a.title = title;

        a.studioModel = studioModel;
        a.time = System.currentTimeMillis();
        a.type = ActionType.KeyDown;
        Rectangle bounds = new Rectangle(screenSource.getScreenInfo().getScreenBounds());
        a.bounds = bounds;
        a.keyCode = keyCode;
        a.keyName = name;

        notifyListeners(a);

        a = new RecorderAction();
        a.screenSource = screenSource;
        a.title = title;

        a.studioModel = studioModel;
        a.time = System.currentTimeMillis();
        a.type = ActionType.KeyPress;
        a.bounds = bounds;
        a.keyCode = keyCode;
        a.keyName = name;

        notifyListeners(a);

        a = new RecorderAction();
        a.screenSource = screenSource;
        a.title = title;

        a.studioModel = studioModel;
        a.time = System.currentTimeMillis();
        a.type = ActionType.KeyUp;
        a.bounds = bounds;
        a.keyCode = keyCode;
        a.keyName = name;

        notifyListeners(a);

    }


    /**
     * Encodes with the platform default charset, then decodes with a US-ASCII decoder, which
     * reports malformed input by default. Any byte above 127 therefore raises
     * CharacterCodingException, and the method returns false.
     */
    public static boolean isAscii(String v) {
        byte bytes[] = v.getBytes();
        CharsetDecoder d = Charset.forName("US-ASCII").newDecoder();
        try {
            CharBuffer r = d.decode(ByteBuffer.wrap(bytes));
            r.toString();
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }


    @Override
    public void mouseReleased(MouseEvent e) {

        DevicePanel panel = (DevicePanel) e.getComponent();

        // A locked panel records nothing on release.
        if (panel.isLocked()) {
            return;
        }
        Point p = panel.toDevicePoint(e.getPoint());


        if (dragMode) {
            // Distance stays 0 unless a drag began, so a plain press and release always takes the
            // click path below.
            double distance = 0;
            if (dragging && dragStart != null) {
                distance = Math.sqrt(Math.pow((dragStart.x - p.x), 2) + Math.pow((dragStart.y - p.y), 2));
                log.debug("Drag start: " + dragStart + " end:" + p);
            }

            BufferedImage v = device.getScreen(false).getImage();
            // A move of more than 30 device pixels counts as a swipe. From (100,200) to (100,260)
            // gives 60 and a Swipe, while to (110,210) gives about 14.1 and a click.
            if (dragging && distance > 30) {
                this.panel.showSwipe(dragStart, p, false, false);
                RecorderAction a = new RecorderAction();
                a.screenSource = screenSource;
                a.title = title;

                a.studioModel = studioModel;

                a.time = e.getWhen();
                a.type = ActionType.Swipe;
                a.swipeStart = dragStart;
                a.swipeEnd = p;
                // Measured from the first drag event rather than from the press.
                a.swipeDuration = e.getWhen() - dragStartTime;
                a.image = new ScreenImage(v);

                notifyListeners(a);

            } else {
                // Builds the click from the action ActionTracker last ran on this device. For a
                // composite action it uses the first child, cast to CompositeAction; for a right
                // click it uses the ClickAction itself.
                DeviceAction actionResultMessage = ActionTracker.INSTANCE.getLastAction(device);
                SearchResult searchResult = null;
                ViewNode element = null;

                if (actionResultMessage instanceof CompositeAction) {
                    searchResult = ((CompositeAction) ((CompositeAction) actionResultMessage).getActions().get(0)).getSearchResult();
                    element = ((CompositeAction) ((CompositeAction) actionResultMessage).getActions().get(0)).getElement();
                } else if (actionResultMessage != null && actionResultMessage.getType().equals(DeviceActionType.MouseRightClick)) {
                    searchResult = ((ClickAction) actionResultMessage).getSearchResult();
                    element = ((ClickAction) actionResultMessage).getElement();
                }

                // With neither a search result nor an element there is nothing to record, so the
                // drag state is reset and no action is sent.
                if (searchResult == null && element == null) {
                    dragging = false;
                    return;
                }
                // When a search result exists, its search context refines the element; otherwise
                // the element is used as is. target only feeds the tree element lookup below.
                ViewNode target = searchResult == null ? element : ElementResolver.resolve(searchResult.getSearchContext(), element);

                RecorderAction a = new RecorderAction();
                a.dragMode = true;
                a.webRecording = webRecording;
                a.screenSource = screenSource;
                a.title = title;

                a.studioModel = studioModel;

                a.element = element;
                // Because && binds tighter than ||, this turns on web recording when either the
                // element or the search result's element is a web element.
                if (element != null && element.isWebElement() || searchResult != null && searchResult.getSearchElement() != null && searchResult.getSearchElement().isWebElement()) {
                    a.webRecording = true;
                }
                if (searchResult != null) {
                    a.bounds = searchResult.getBounds();
                    this.panel.highlight(searchResult.getBounds(), 3);
                }
                a.image = new ScreenImage(v);
                a.x = p.x;
                a.y = p.y;

                if (searchResult != null) {
                    a.textInput = searchResult.isTextField();
                }
                a.type = ActionType.MouseClicked;
                a.time = e.getWhen();
                // In drag mode, mousePressed stores pressTime, so this is the time from press to
                // release.
                a.duration = e.getWhen() - pressTime;
                lastWebRecordTime = -1;
                // Left clicks in a WebInputRecorder take the JSON from the tracked composite's
                // first child, and a failure there is logged, leaving the JSON unset. All other
                // cases ask WebElementExtractor instead.
                if (e.getButton() == MouseEvent.BUTTON1 && this instanceof WebInputRecorder) {
                    try {
                        a.webElementJson = ((CompositeAction) ((CompositeAction) actionResultMessage).getActions().get(0)).getWebElementJson();
                    } catch (Exception e2) {
                        log.error("Can't record web element", e2);
                    }
                } else {

                    a.webElementJson = new WebElementExtractor(device).extract(searchResult, null);
                }
                // An empty string or an empty JSON object counts as no web element.
                if (a.webElementJson != null && (a.webElementJson.isEmpty() || a.webElementJson.equals("{}"))) {
                    a.webElementJson = null;
                }
                // A recorded element whose tag is input and whose type is text marks the action as
                // text input, even when the search result did not.
                if (a.webElementJson != null) {
                    lastWebRecordTime = a.time;
                    WebDumpElement deserializedElement = WebDumpElement.deserialize(a.webElementJson);
                    if (deserializedElement != null && deserializedElement.tagName != null && deserializedElement.type != null
                            && (deserializedElement.tagName.equalsIgnoreCase("input") && deserializedElement.type.equalsIgnoreCase("text"))) {
                        a.textInput = true;
                    }
                }

                a.treeElement = ActionLauncher.findTreeElement(device, target, false);
                // Any button other than BUTTON1, including the middle button, is recorded as
                // Right.
                if (e.getButton() == MouseEvent.BUTTON1) {
                    a.button = "Left";
                } else {
                    a.button = "Right";
                }

                if (searchResult != null) {
                    a.details = searchResult.getDetails();
                }
                notifyListeners(a);
            }
            // Clearing the flag lets the next mouseDragged start a new drag; dragStart keeps its
            // old value until then.
            dragging = false;
        } else {

            log.debug("Record release " + p);

            log.debug("mouseClicked");
            // One release emits three actions with the release time and position: MouseClicked
            // (MouseDoubleClick when the click count is exactly 2), then MouseUp, then
            // MouseClicked again.
            RecorderAction a = new RecorderAction();
            a.screenSource = screenSource;
            a.title = title;

            a.studioModel = studioModel;

            a.time = e.getWhen();
            a.bounds = new Rectangle(screenSource.getScreenInfo().getScreenBounds());
            a.x = p.x;
            a.y = p.y;
            if (e.getClickCount() == 2) {
                a.type = ActionType.MouseDoubleClick;
            } else {
                a.type = ActionType.MouseClicked;
            }
            if (e.getButton() == MouseEvent.BUTTON1) {
                a.button = "Left";
            } else {
                a.button = "Right";
            }


            notifyListeners(a);

            log.debug("mouseReleased");
            a = new RecorderAction();
            a.screenSource = screenSource;
            a.studioModel = studioModel;
            a.title = title;

            a.time = e.getWhen();
            a.bounds = new Rectangle(screenSource.getScreenInfo().getScreenBounds());
            a.x = p.x;
            a.y = p.y;
            a.type = ActionType.MouseUp;
            if (e.getButton() == MouseEvent.BUTTON1) {
                a.button = "Left";
            } else {
                a.button = "Right";
            }
            notifyListeners(a);


            log.debug("mouseClicked");
            a = new RecorderAction();
            a.screenSource = screenSource;
            a.studioModel = studioModel;
            a.title = title;

            a.time = e.getWhen();
            a.bounds = new Rectangle(screenSource.getScreenInfo().getScreenBounds());
            a.x = p.x;
            a.y = p.y;
            a.type = ActionType.MouseClicked;
            if (e.getButton() == MouseEvent.BUTTON1) {
                a.button = "Left";
            } else {
                a.button = "Right";
            }
            notifyListeners(a);

        }

    }

    private long pressTime;

    @Override
    public void mousePressed(MouseEvent e) {

        DevicePanel panel = (DevicePanel) e.getComponent();
        if (panel.isLocked()) {
            return;
        }
        Point p = panel.toDevicePoint(e.getPoint());

        if (dragMode) {
            // In drag mode a press only records its time for the click duration, and the action is
            // sent on release.
            pressTime = e.getWhen();

        } else {
            log.debug("mousePressed");
            RecorderAction a = new RecorderAction();
            a.screenSource = screenSource;
            a.studioModel = studioModel;
            a.title = title;

            a.time = e.getWhen();
            a.x = p.x;
            a.y = p.y;
            a.type = ActionType.MouseDown;
            if (e.getButton() == MouseEvent.BUTTON1) {
                a.button = "Left";
            } else {
                a.button = "Right";
            }
            a.clickCount = e.getClickCount();
            notifyListeners(a);
        }
    }

    @Override
    public void mouseExited(MouseEvent arg0) {

    }

    @Override
    public void mouseEntered(MouseEvent arg0) {

    }

    @Override
    public void mouseClicked(MouseEvent arg0) {

    }


    @Override
    public void mouseMoved(MouseEvent e) {
        // Moves are not recorded in drag mode. Unlike the press, drag and release handlers, this
        // one does not check the panel lock.
        if (dragMode) {
            return;
        }
        DevicePanel panel = (DevicePanel) e.getComponent();
        Point p = panel.toDevicePoint(e.getPoint());
        RecorderAction a = new RecorderAction();
        a.screenSource = screenSource;
        a.title = title;

        a.studioModel = studioModel;

        a.time = e.getWhen();
        a.x = p.x;
        a.y = p.y;
        a.type = ActionType.MouseMoved;
        notifyListeners(a);

    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        log.debug("mouseWheelMoved");
        Point p = ((DevicePanel) e.getComponent()).toDevicePoint(e.getPoint());
        RecorderAction a = new RecorderAction();
        a.screenSource = screenSource;
        a.title = title;

        a.studioModel = studioModel;
        a.time = e.getWhen();
        a.x = p.x;
        a.y = p.y;
        a.type = ActionType.MouseWheel;
        // Negative rotation means scrolling up, and each wheel notch is 20 units, so a rotation of
        // -2 gives scrollUp with an amount of 40.
        a.scrollUp = e.getWheelRotation() < 0;
        if (a.scrollUp) {
            a.scrollAmount = 20 * Math.abs(e.getWheelRotation());
        } else {
            a.scrollAmount = 20 * Math.abs(e.getWheelRotation());
        }

        // Before listeners are notified, a swipe is shown on the panel field spanning 100 pixels
        // above and below the pointer.
        int pixelsToMove = 100;
        Point i1 = new Point(p.x, p.y - pixelsToMove);
        Point i2 = new Point(p.x, p.y + pixelsToMove);
        this.panel.showSwipe(i1, i2, true, !a.scrollUp);

        notifyListeners(a);
    }

    /**
     * mouseDragged sets this drag state, and mouseReleased reads and clears it.
     */
    boolean dragging = false;
    Point dragStart = null;
    long dragStartTime = 0;

    @Override
    public void mouseDragged(MouseEvent e) {

        DevicePanel panel = (DevicePanel) e.getComponent();
        Point p = panel.toDevicePoint(e.getPoint());
        if (panel.isLocked()) {
            return;
        }

        if (dragMode) {
            // Only the first drag event after a reset records the start point and time; later ones
            // are ignored until the release.
            if (dragging) {
                return;
            }
            dragging = true;
            dragStart = ((DevicePanel) e.getComponent()).toDevicePoint(e.getPoint());
            dragStartTime = e.getWhen();

        } else {

            // Without drag mode, drags are recorded as plain MouseMoved actions.
            RecorderAction a = new RecorderAction();
            a.screenSource = screenSource;
            a.title = title;

            a.studioModel = studioModel;
            a.time = e.getWhen();
            a.x = p.x;
            a.y = p.y;
            a.type = ActionType.MouseMoved;
            notifyListeners(a);
        }


    }

    /**
     * Static, so every recorder shares it. Each drag-mode click resets it to -1, then sets it to
     * the click time if web element JSON was recorded.
     */
    private static long lastWebRecordTime = -1;

}
