/*
 * Shows a device screen frame scaled to fit the panel and lets the user work on it in two mouse
 * modes. In inspect mode, presses, drags and moves go to a SelectionTool and to a RegionDetector
 * that finds the region under the cursor, while ImagePointListeners receive image coordinates and
 * colours. In extraction mode, new frames are ignored and a copy of the frame is frozen in
 * workingImage. Presses then pick nodes in an ElementTree, and extractObjects turns those nodes
 * into ImageObjects with cropped images and locator values mirrored across platforms.
 * paintComponent recomputes zoom on every paint, and each conversion between panel and image
 * points uses that last value. Highlight rectangles and arrows set through the overlay methods
 * appear only in the next paint.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.image.ImageEntry;
import com.torlelin.image.ImageObject;
import com.torlelin.image.ImageUtils;
import com.torlelin.image.ProjectProvider;
import com.torlelin.image.deviceactions.events.MouseHandler;
import com.torlelin.image.tree.ElementTree;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.SelectionListener;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.matcher.AdvanceSimilarityMatcher;
import com.torlelin.recorder.ImageData;
import com.torlelin.recorder.TouchTiming;
import com.torlelin.utils.OsUtils;

import imagestudio.ImagePointListener;
import imagestudio.ImageStudioApp;
import imagestudio.RegionDetector;
import imagestudio.SelectionMode;
import imagestudio.SelectionTool;
import imagestudio.actions.ImageAction;
import imagestudio.app.ui.theme.colors.Palette;
import imagestudio.lnf.ThemeColors;
import imagestudio.model.DeviceState;
import imagestudio.model.ProjectManager;
import imagestudio.model.ProjectModel;
import imagestudio.panels.InfoPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import org.apache.log4j.Logger;

/**
 * Registers itself as its own mouse and motion listener, and serves the screen overlay interface
 * by delegating to its own zoom conversions and one-shot drawing.
 */
public class ScreenImagePanel extends JPanel implements ProjectProvider, SelectionListener, MouseListener, MouseMotionListener, com.torlelin.device.ScreenOverlay {

    /**
     * Current frame shown outside extraction mode. updateImage replaces it, and
     * setConnected(false) draws the disconnected picture straight into its pixels.
     */
    public BufferedImage image = null;
    // Indicates if elements are selected while moving the mouse
    protected boolean inspectMode = false;
    /**
     * Set by installDeviceListener. While it is non-null, the addMouseListener override re-adds it
     * after each newly added listener, so it stays last in the list.
     */
    public MouseHandler deviceListener = null;

    /**
     * Created in the constructor with origin (0,0). Its press, drag, release and move calls return
     * true when the selection changed and the panel must repaint.
     */
    protected SelectionTool selectionTool;
    /**
     * While true, mouseMoved stops after notifying point listeners, so neither the selection tool
     * nor the hover rectangle follows the cursor.
     */
    protected boolean selectionLocked = false;
    protected boolean hasFocus = false;
    /**
     * Project built from workingImage by createElementModel and reused until clearCachedElement
     * sets it back to null.
     */
    private ProjectModel cachedElement = null;

    /**
     * Stored by updateImage and passed to the element tree painter, but only as true when viewMode
     * is LARGE.
     */
    private boolean keepSelection;
    /**
     * Scaled size of the drawn image, recomputed by every paint as image size times zoom.
     */
    public Dimension displaySize = null;
    /**
     * Screen pixels per image pixel. paintComponent recomputes it, and every mapping between panel
     * and image coordinates multiplies or divides by it.
     */
    public double zoom = 1;
    /**
     * Zoom forced after a size change and, outside studio mode, the value the computed zoom snaps
     * to when it lies within 20 percent of it.
     */
    public double fitZoom = 1;
    /**
     * Set by updateImage when the display size changes. The next paint forces zoom to fitZoom once
     * and then clears the flag.
     */
    private boolean reset = false;
    AbstractDevice device = null;
    /**
     * Panel-coordinate press location, used by mouseDragged to report the drag size.
     */
    private Point dragStart = null;
    /**
     * True after a press with any button other than BUTTON1. While it holds, drags and the release
     * hand-off to the selection tool are skipped.
     */
    private boolean rightButtonDown = false;
    private JMenuItem copyXPathItem = new JMenuItem();
    private JMenuItem copyXPathSkipTextItem = new JMenuItem();
    /**
     * Frame frozen when extraction mode starts. In that mode it is painted instead of image, and
     * it is the source of extracted crops and of the element model.
     */
    public BufferedImage workingImage = null;
    public boolean pendingRefresh = false;

    /**
     * Device display size from the last updateImage. paintComponent draws nothing while it is null
     * or has zero height.
     */
    public Dimension imageSize = null;
    /**
     * Region found under the cursor, in image coordinates. It is drawn in inspect mode unless the
     * selection is being moved or resized.
     */
    public Rectangle hoverRect = null;


    /**
     * Opened on a popup trigger outside extraction mode when the device is not recording.
     */
    private JPopupMenu imagePopup = new JPopupMenu();    // The popup menu
    /**
     * Opened instead of imagePopup while the device is recording.
     */
    private JPopupMenu recordingPopup = new JPopupMenu();
    private JMenuItem actionMenuItem = new JMenuItem();
    private JMenuItem recordingMenuItem = new JMenuItem();
    /**
     * Used in extraction mode. showPopup enables or disables its browser and console items for the
     * selected node before showing it.
     */
    private JPopupMenu elementPopup = new JPopupMenu();    // The popup menu
    private JMenuItem extractObjectItem = new JMenuItem();
    private JMenuItem extractMultipleItem = new JMenuItem();
    private JMenuItem ignoreItem = new JMenuItem();
    private JMenuItem showInBrowserItem = new JMenuItem();
    private JMenuItem openConsoleItem = new JMenuItem();

    /**
     * Loaded once by the static initializer. It stays null if the read throws IOException.
     */
    public static BufferedImage disconnectedImage = null;
    /**
     * Chooses the touch timing profile for region detection and gates the keep-selection flag
     * passed to the tree painter.
     */
    public DeviceState viewMode;

    private Frame ownerFrame;


    /**
     * When true, updateImage stores a brightened version of each incoming frame.
     * setConnected(true) clears it.
     */
    public boolean convertImage = false;


    /**
     * While true, updateImage drops new frames, presses select tree nodes and right clicks open
     * the element popup.
     */
    public boolean extractionMode = false;
    /**
     * Paints the element overlay and picks the node at a pressed point. It must be set before
     * extraction mode receives presses or popups.
     */
    public ElementTree extractionHandler = null;
    public Rectangle highlightRect = null;
    /**
     * Cleared by setHighlightRect and set by the first paint that draws the rectangle, so each
     * rectangle is drawn only in that one paint.
     */
    private boolean highlightDrawn = false;
    public boolean dirtyFlag = false;
    public InfoPanel infoPanel = null;

    /**
     * Added to the current KeyboardFocusManager in the constructor, so it is offered key events
     * before normal focus dispatch.
     */
    public ScreenKeyDispatcher keyDispatcher = null;
    /**
     * Frame and owner captured when a popup opens, so popup actions work on the frame that was
     * visible at the click.
     */
    public BufferedImage snapshot = null;
    public Frame snapshotFrame = null;
    /**
     * Arrow endpoints in image coordinates until painted. paintComponent scales them in place, and
     * pointsDrawn stops a second paint from scaling or drawing them again.
     */
    public Point pressPoint1 = null;
    public Point pressPoint2 = null;
    public boolean pointsDrawn = false;
    private boolean reverseLine = false;
    private boolean reverseEnds = false;
    /**
     * Optional ripple radius drawn around the highlight's top-left corner. Its referent is cleared
     * once its timer passes the timeout.
     */
    public ExpiringValue<Integer> rippleState = new ExpiringValue<Integer>();

    static {
        try {
            disconnectedImage = ImageIO.read(ScreenImagePanel.class.getResourceAsStream("/imagestudio/resources/Disconnected.png"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hooks mouse, key and focus handling and builds three popup menus. The two extraction items
     * and the image action item are added only when the app is not in restricted mode.
     */
    public ScreenImagePanel(Frame theFrame, AbstractDevice theDevice,
                             DeviceState selectedView) {
        // Focusability lets the requestFocusInWindow call made when a selection starts succeed.
        this.setFocusable(true);
        this.addMouseListener(this);
        this.addMouseMotionListener(this);
        device = theDevice;
        ownerFrame = theFrame;
        viewMode = selectedView;

        // set scroll pane settings
        this.setAutoscrolls(false);
        ThemeColors theme = ThemeColors.getInstance();
        this.setBorder(BorderFactory.createLineBorder(theme.lineColor.darker(), 1));

        keyDispatcher = new ScreenKeyDispatcher(this);
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        manager.addKeyEventDispatcher(keyDispatcher);
        this.addFocusListener(new FocusStateListener(this));

        selectionTool = new SelectionTool(this);
        // The image is always drawn at the panel's top-left corner, so the selection tool works
        // from a (0,0) origin.
        selectionTool.origin = new Point(0, 0);

        actionMenuItem.setAction(new ImageAction(this));
        actionMenuItem.addActionListener(new InspectModeOffListener(this));
        extractObjectItem.addActionListener(new ExtractObjectListener(this));
        extractObjectItem.setText("Extract Object");
        if (!ImageStudioApp.restrictedMode)
            elementPopup.add(extractObjectItem);
        extractMultipleItem.addActionListener(new ExtractMultipleListener(this));
        extractMultipleItem.setText("Extract Multiple Elements");
        if (!ImageStudioApp.restrictedMode)
            elementPopup.add(extractMultipleItem);
        ignoreItem.addActionListener(new HidePopupListener(this));
        ignoreItem.setText("Ignore");
        elementPopup.add(ignoreItem);

        copyXPathItem = new JMenuItem("Copy Unique XPath");
        copyXPathItem.addActionListener(new CopyXPathListener(this));
        elementPopup.add(copyXPathItem);

        copyXPathSkipTextItem = new JMenuItem("Copy Unique XPath (skip text)");
        copyXPathSkipTextItem.addActionListener(new CopyFullXPathListener(this));
        elementPopup.add(copyXPathSkipTextItem);

        // add the show in browser button handling...
        showInBrowserItem.addActionListener(new ShowHybridContentListener(this));
        showInBrowserItem.setText("Show In Browser");
        elementPopup.add(showInBrowserItem);

        openConsoleItem.addActionListener(new WebDumpActionListener(this));
        openConsoleItem.setText("Open Javascript Console");
        elementPopup.add(openConsoleItem);
        elementPopup.addPopupMenuListener(new PopupMenuVisibilityListener(this));

        if (!ImageStudioApp.restrictedMode)
            imagePopup.add(actionMenuItem);
        imagePopup.addPopupMenuListener(new PopupMenuVisibilityTracker(this));

        recordingMenuItem.setAction(new ImageAction(this));
        recordingMenuItem.addActionListener(new ResetFlagActionListener(this));
        recordingPopup.add(recordingMenuItem);
        recordingPopup.addPopupMenuListener(new PopupMenuFlagListener(this));

    }

    public final void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    /**
     * Takes a new frame and the device display size. While inspecting or extracting it returns at
     * once, so the picture under a selection or extraction stays fixed. displaySize is copied into
     * imageSize, so callers must pass a non-null size.
     */
    public final void updateImage(Dimension displaySize, BufferedImage image, boolean keepSelection) {
        if (inspectMode || extractionMode)
            return;

        this.keepSelection = keepSelection;
        boolean sizeChanged = false;

        // Compared against the previous imageSize, so this check must run before imageSize is
        // overwritten below.
        if (displaySize != null && !displaySize.equals(imageSize)) {
            sizeChanged = true;
        }

        imageSize = new Dimension(displaySize);

        this.image = image;
        // Brightens the incoming frame rather than the stored one, so a frame is never brightened
        // twice.
        if (convertImage)
            this.image = ImageUtils.brighten(image);

        repaint();
        if (infoPanel != null)
            infoPanel.refresh();

        // Outside studio mode, the zoom returns to fitZoom on every frame.
        if (!ImageStudioApp.isStudioMode()) zoom = fitZoom;

        // Resizes only when the panel has a parent. Example: outside studio mode with fitZoom 0.5,
        // a new 1080x1920 display gives a 540x960 panel. reset then makes the next paint use
        // fitZoom even if the new bounds give another ratio.
        if (sizeChanged && getParent() != null) {
            setSize(new Dimension((int) (displaySize.getWidth() * zoom), (int) (displaySize.getHeight() * zoom)));
            this.displaySize = displaySize;
            reset = true;

            validate();
            repaint();
        }
    }

    /**
     * Draws the frame scaled to fit, then the overlays in this order: the element tree in
     * extraction mode, the hover rectangle and selection in inspect mode, a highlight rectangle
     * with an optional ripple, and an arrow.
     */
    @Override
    protected void paintComponent(Graphics g) {
        if (imageSize == null)
            return;

        if (imageSize.height == 0)
            return;

        // Read once into a local, so the whole paint uses one frame. In extraction mode the frozen
        // working copy takes its place.
        BufferedImage image = this.image;
        if (extractionMode && workingImage != null)
            image = workingImage;


        if (ImageStudioApp.isStudioMode()) {
            g.setColor(Palette.BACKGROUND);
            // Draw the background
            g.fillRect(0, 0, getWidth(), getHeight());
        } else g.clearRect(0, 0, getWidth(), getHeight());

        // Takes the smaller of the width and height ratios so the whole image fits. Example: a
        // 540x900 panel showing a 1080x1920 image gives min(0.5, 0.46875) = 0.46875.
        zoom = Math.min((double) getWidth() / image.getWidth(), (double) getHeight() / image.getHeight());
        if (!ImageStudioApp.isStudioMode()) {
            // Rounds to two decimals, then snaps. Example: with fitZoom 0.5, 0.46875 rounds to
            // 0.47, which lies between 0.4 and 0.6 and so becomes 0.5.
            zoom = Math.round(zoom * 100) / 100.0;
            if (zoom > fitZoom * 0.8 && zoom < fitZoom * 1.2) {
                zoom = fitZoom;
            }
        }

        // reset overrides the computed ratio for this one paint only.
        if (reset) {
            zoom = fitZoom;
            reset = false;
        }

        displaySize = new Dimension((int) (image.getWidth(null) * zoom), (int) (image.getHeight(null) * zoom));
        g.drawImage(image, 0, 0, (int) (image.getWidth(null) * zoom), (int) (image.getHeight(null) * zoom), this);

        if (extractionMode && extractionHandler != null) {
            // Passes the full device display size at offset 0,0 as the tree's bounds, with
            // keepSelection honoured only in LARGE view.
            extractionHandler.paint(
                    g, zoom, keepSelection && viewMode == DeviceState.LARGE, new Rectangle(imageSize), 0, 0);
        }

        if (inspectMode) {
            Graphics2D g2 = (Graphics2D) g;
            //Always draw selection
            float dash1[] = {(float) (zoom*2.0f)};
            g2.setStroke(new BasicStroke((float)zoom, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL,(float)zoom, dash1, 0.0f));
            g.setColor(java.awt.Color.red);
            // XOR mode keeps the outline visible on both light and dark pixels. setPaintMode below
            // restores normal painting before the highlight and arrow overlays.
            g2.setXORMode(java.awt.Color.white);

            if (hoverRect != null && selectionTool.mode != SelectionMode.MOVE
                    && selectionTool.mode != SelectionMode.RESIZE) {
                g2.setColor(java.awt.Color.red);
                g2.setStroke(new BasicStroke(2f));
                // Adding zoom/2 shifts the outline half a scaled pixel onto the centres of the
                // edge pixels. Example: x 10 at zoom 2 is drawn at 21.
                g2.drawRect((int) (hoverRect.x * zoom + zoom / 2), (int) (hoverRect.y *
                        zoom + zoom / 2), (int) (hoverRect.width * zoom), (int) (hoverRect.height *
                        zoom));
            }


            selectionTool.paint(g, new Point(0,0));
            g2.setPaintMode();


        }

        // support highlight rect
        Rectangle rect;
        // Reading the field into rect once keeps the null check and the drawing on the same
        // rectangle.
        if ((rect = highlightRect) != null && !highlightDrawn) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(Color.red);
            g2.setStroke(new BasicStroke(2f));
            int px = (int) (rect.x * zoom);
            int py = (int) (rect.y * zoom);
            g2.drawRect(
                    px,
                    py,
                    (int) (rect.width * zoom),
                    (int) (rect.height * zoom));
            highlightDrawn = true;

            // The radius is read before the expiry check, so a ripple that expires now is still
            // drawn in this paint and is gone from the next one.
            ExpiringValue<Integer> rippleState;
            Integer rippleSize = (rippleState = this.rippleState).referent;
            if (rippleState.timer != null) {
                if (rippleState.timer.getTime() > rippleState.timeout) {
                    rippleState.timer.reset();
                    rippleState.referent = null;
                }
            }

            if (rippleSize != null) {
                g2.setColor(new Color(0.9f, 0f, 0f, 0.36f));
                // Draws a circle centred on the scaled top-left corner, plus four ticks from just
                // inside the circle to three quarters of the radius. Example: radius 20 gives a
                // 40-pixel circle and ticks from 18 to 15 pixels out.
                g2.drawOval(px - rippleSize, py - rippleSize, 2 * rippleSize, 2 * rippleSize);
                g2.drawLine(px - rippleSize + 2, py, px - 3 * rippleSize / 4, py);
                g2.drawLine(px + rippleSize - 2, py, px + 3 * rippleSize / 4, py);
                g2.drawLine(px, py - rippleSize + 2, px, py - 3 * rippleSize / 4);
                g2.drawLine(px, py + rippleSize - 2, px, py + 3 * rippleSize / 4);
            }
        }

        Point p1 = this.pressPoint1;
        Point p2 = this.pressPoint2;
        if (p1 != null && p2 != null && !pointsDrawn) {
            Graphics2D g2 = (Graphics2D) g;


            // Scales the shared Point objects in place. Example: (100,200) at zoom 0.5 becomes
            // (50,100). pointsDrawn must be set afterwards, or the next paint would scale them
            // again.
            p1.x = (int) (p1.x * zoom);
            p1.y = (int) (p1.y * zoom);
            p2.x = (int) (p2.x * zoom);
            p2.y = (int) (p2.y * zoom);

            Point center = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);

            // With reverseLine, two arrows are drawn between the midpoint and the ends.
            // reverseEnds passes each end as the start and the midpoint as the target; otherwise
            // the midpoint is the start. Without reverseLine, one arrow goes from p1 to p2.
            if (reverseLine) {
                if (reverseEnds) {
                    ImageStudioHelpers.paintArrow(g2, p1, center, 10, Color.RED);
                    ImageStudioHelpers.paintArrow(g2, p2, center, 10, Color.RED);
                } else {
                    ImageStudioHelpers.paintArrow(g2, center, p1, 10, Color.RED);
                    ImageStudioHelpers.paintArrow(g2, center, p2, 10, Color.RED);
                }
            } else ImageStudioHelpers.paintArrow(g2, p1, p2, 10, Color.RED);

            pointsDrawn = true;
        }

    }

    @Override
    public Dimension getSize() {
        return super.getSize();
    }

    /**
     * Divides by the zoom of the last paint and truncates. Example: (101,51) at zoom 0.5 gives
     * (202,102).
     */
    public final Point toImagePoint(Point point) {
        return new Point((int) (point.x / zoom), (int) (point.y / zoom));
    }

    /**
     * Scales by zoom and adds the panel's screen location, which requires the panel to be showing.
     * Example: (200,100) at zoom 0.5 with the panel at (300,40) gives (400,90).
     */
    public final Point toScreenPoint(Point point) {
        return new Point((int) (point.x * zoom) + this.getLocationOnScreen().x, (int) (point.y * zoom) + this.getLocationOnScreen().y);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Reports a plain move: no selection size, white as the colour, false as the drag flag and no
     * image size.
     */
    private void fireMouseMoved(Point imagePoint) {
        for (ImagePointListener listener : listeners) {
            listener.onImagePoint(imagePoint.x, imagePoint.y, null, 0xFFFFFF, false, null);
        }
    }

    /**
     * In extraction mode, a press only selects the tree node under it, using panel coordinates and
     * zoom. In inspect mode, presses outside the image are ignored; otherwise a popup may open,
     * and a left press may start a selection.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        if (extractionMode) {
            device.getDeviceType();
            extractionHandler.selectAt(e.getX(), e.getY(), zoom);
            repaint();
            return;
        }
        if (inspectMode) {
            if (e.getButton() != MouseEvent.BUTTON1)
                rightButtonDown = true;
            else
                rightButtonDown = false;

            // Image coordinates are used only for the bounds check. The selection tool receives
            // panel coordinates.
            Point originalP = toImagePoint(new Point(e.getX(), e.getY()));
            //if the point is outside of the image's area :
            if (!ImageUtils.isPointInImage(this.image, originalP)) {
                return;
            }

            dragStart = e.getPoint();
            showPopup(e);
            // Presses with other buttons stop after the popup check, so they never start a
            // selection.
            if (e.getButton() != MouseEvent.BUTTON1) {
                return;
            }

            if (selectionTool.press(e.getPoint())) {
                // A selection starts only when press reports a hit. Requesting focus gives the
                // panel keyboard focus while the selection is active.
                selectionTool.startSelection(1500, 1500);
                this.requestFocusInWindow();
                this.repaint();
            }
        }
    }

    /**
     * Called on both press and release because Java platforms differ on which mouse event reports
     * isPopupTrigger.
     */
    private void showPopup(MouseEvent e) {
        if (ImageStudioApp.popupsDisabled)
            return;

        // && binds tighter than ||, so the test is: popup trigger, or BUTTON3 on systems where
        // OsUtils reports right-button popups.
        if (e.isPopupTrigger() || OsUtils.usesRightButtonPopup() && e.getButton() == MouseEvent.BUTTON3) {
            if (!extractionMode) {
                snapshot = image;
                snapshotFrame = ownerFrame;

                if (device != null && device.isRecording()) {
                    recordingPopup.show(e.getComponent(), e.getX(), e.getY());

                } else {
                    imagePopup.show(e.getComponent(), e.getX(), e.getY());
                }
            } else {
                // The browser and console items are enabled when a class attribute, or a
                // known_class or knownSuperClass attribute, matches one of the listed web view
                // names ignoring case, or when the node is encoded. With nothing selected, both
                // items keep their previous state.
                boolean enabled = false;

                UiNode selected = extractionHandler.getSelected();

                if (selected != null) {
                    for (NodeAttribute attr : selected.getAttributes().values()) {
                        if (!"class".equalsIgnoreCase(attr.type))
                            continue;

                        if ("WEBVIEW".equalsIgnoreCase(attr.value)
                                || "UIWebBrowserView".equalsIgnoreCase(attr.value)
                                || "UIWebView".equalsIgnoreCase(attr.value)
                                || "_UIWebViewScrollView".equalsIgnoreCase(attr.value)) {
                            enabled = true;
                            break;
                        }
                    }

                    // This second loop also accepts android.webkit.WebView, which the class check
                    // above does not.
                    for (NodeAttribute attr : selected.getAttributes().values()) {
                        if (!"known_class".equalsIgnoreCase(attr.type)
                                && !"knownSuperClass".equalsIgnoreCase(attr.type))
                            continue;

                        if ("WEBVIEW".equalsIgnoreCase(attr.value)
                                || "UIWebBrowserView".equalsIgnoreCase(attr.value)
                                || "UIWebView".equalsIgnoreCase(attr.value)
                                || "_UIWebViewScrollView".equalsIgnoreCase(attr.value)
                                || "android.webkit.WebView".equalsIgnoreCase(attr.value)) {
                            enabled = true;
                            break;
                        }
                    }
                    showInBrowserItem.setEnabled(enabled || selected.isEncoded());
                    openConsoleItem.setEnabled(enabled || selected.isEncoded());
                }
                // The element popup opens even when no node is selected.
                elementPopup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    public final SelectionTool getSelectionTool() {
        return selectionTool;
    }

    /**
     * In inspect mode, a left release ends the selection unless the press used another button.
     * rightButtonDown is cleared only on that left-release path. In extraction mode, only non-left
     * releases can open the popup.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (inspectMode) {
            showPopup(e);

            if (e.getButton() != MouseEvent.BUTTON1)
                return;

            if (!rightButtonDown) {
                if (selectionTool.release(e.getPoint())) {
                    this.repaint();
                }
            }
            rightButtonDown = false;
            return;
        }
        if (extractionMode && e.getButton() != MouseEvent.BUTTON1) {
            showPopup(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }


    @Override
    public void mouseExited(MouseEvent e) {

    }


    /**
     * Makes the next createElementModel call rebuild from the current workingImage.
     */
    public final void clearCachedElement() {
        cachedElement = null;
    }

    /**
     * Loads workingImage and the element tree into the ProjectManager and caches the project it
     * then holds. workingImage must be set first, that is, extraction mode must have been entered.
     */
    private ProjectModel createElementModel() {
        if (cachedElement == null) {

            ImageData source = new ImageData();
            source.image = workingImage;
            source.height = workingImage.getHeight();
            source.width = workingImage.getWidth();
            source.type = viewMode;
            source.source = extractionHandler;

            ProjectManager.getInstance().load(source, null);
            cachedElement = ProjectManager.getInstance().getCurrentProject();
        }
        return cachedElement;
    }

    /**
     * On disconnect, the disconnected picture is drawn into the current frame's own pixels, so the
     * mark stays until updateImage replaces the frame. Reconnecting only turns brightening off.
     */
    public final void setConnected(boolean connected) {
        if (connected) {
            convertImage = false;
        }
        if (!connected && image != null) {
            image.getGraphics().drawImage(disconnectedImage, 0, 0, null);
            this.repaint();
        }
    }


    /**
     * Entering the mode freezes a copy of the current frame, falling back to the live image if
     * copying throws. Leaving it keeps workingImage unchanged.
     */
    public final void setExtractionMode(boolean extractionMode) {
        this.extractionMode = extractionMode;

        if (extractionMode) {
            try {
                workingImage = ImageUtils.copy(image);
            } catch (Exception e) {
                e.printStackTrace();
                workingImage = image;
            }
        }
    }


    /**
     * Arms the one-shot highlight. Nothing is drawn until the next repaint.
     */
    public final void setHighlightRect(Rectangle rect) {
        highlightRect = rect;
        highlightDrawn = false;
    }

    /**
     * Copies both points, so the in-place scaling in paintComponent leaves the caller's points
     * untouched. Returns the zoom of the last paint.
     */
    public final double setPressPoints(Point point1, Point point2, boolean reverseLine, boolean reverseEnds) {

        pressPoint1 = new Point(point1);
        pressPoint2 = new Point(point2);
        this.reverseLine = reverseLine;
        this.reverseEnds = reverseEnds;
        pointsDrawn = false;

        return zoom;

    }


    /**
     * Registers the handler for clicks, motion and wheel. The field is assigned after the add
     * calls, so during them addMouseListener still sees the previous handler.
     */
    public final void installDeviceListener(AbstractDevice device) {
        MouseHandler ml = new MouseHandler(device);
        addMouseMotionListener(ml);
        addMouseListener(ml);
        addMouseWheelListener(ml);

        deviceListener = ml;
    }

    // keeps the device listener registered after every other mouse listener
    @Override
    public void addMouseListener(MouseListener l) {
        // Removing and re-adding moves the device handler to the end of the list. The identity
        // check stops it from being added twice when it is the listener being added.
        if (deviceListener != null) {
            removeMouseListener(deviceListener);
            super.addMouseListener(l);
            if (deviceListener != l) {
                super.addMouseListener(deviceListener);
            }

        } else
            super.addMouseListener(l);
    }

    @Override
    public final void onSelectionChanged(UiNode node) {
        repaint();
    }

    @Override
    public final void onAttached(UiNode node) {
        repaint();
    }


    static Logger _log = Logger.getLogger(ScreenImagePanel.class);


    /**
     * Turns up to 50 nodes into ImageObjects, each with locator values and a crop of workingImage.
     * Null nodes and nodes whose clamped bounds are empty are skipped, and nodes that throw are
     * skipped and logged as warnings.
     */
    ArrayList<ImageObject> extractObjects(UiNode[] targets) {
        ArrayList<ImageObject> objects = new ArrayList<ImageObject>();

        for (UiNode item : targets) {
            try {
                if (objects.size() >= 50)
                    break;

                if (item == null)
                    continue;

                ImageObject object = new ImageObject();
                String name = null;
                // Encoded nodes get only web locators. All other nodes are filled for every
                // platform, and then the device platform's values are mirrored to the others.
                if (item.isEncoded()) {
                    name = collectPrimaryIdentifier(item, object, null);
                } else {
                    String iosName = collectIosProperties(item, object, null);
                    String bbName = collectLabelProperties(item, object, null);
                    String wpName = collectValueProperties(item, object, null);
                    String nativeName = collectNativeProperties(item, object, null);
                    DeviceType deviceType = device.getDeviceType();
                    copyIdentifiers(object, deviceType);
                    name = selectName(deviceType, nativeName, wpName, bbName, iosName);
                    if (item.isDisabled()) {
                        String method = object.getNativeMethodFor(deviceType);
                        String value = object.getNativeValueFor(deviceType);
                        object.setNativeMethodFor("xpath", deviceType);
                        object.setNativeValueFor("//*[@" + method + "='" + value + "']", deviceType);
                    }
                }

                ImageEntry image = new ImageEntry();
                // Clamps the bounds to the image. Example: x -10 and width 100 on a 1080-wide
                // image give x 0 and far edge 90, so w is 90.
                int x = item.getBounds().x;
                int y = item.getBounds().y;
                if (x < 0)
                    x = 0;
                if (y < 0)
                    y = 0;

                int w = (item.getBounds().x + item.getBounds().width) > workingImage.getWidth() ? workingImage.getWidth() : item.getBounds().x + item.getBounds().width;
                int h = (item.getBounds().y + item.getBounds().height) > workingImage.getHeight() ? workingImage.getHeight() : item.getBounds().y + item.getBounds().height;

                w = w - x;
                h = h - y;

                Rectangle bounds = new Rectangle(x, y, w, h);


                // Region detection uses the view mode's timing profile. Its region replaces the
                // bounds only when it is smaller and covers more than 25 pixels.
                TouchTiming timing = TouchTiming.forType(viewMode);
                RegionDetector matcher = new RegionDetector(workingImage, new Rectangle(x, y, w, h),
                        timing.holdTimeout, timing.minDistance, timing.maxDistance, timing.maxGap);

                if (matcher.detect(true)) {
                    Rectangle fit = matcher.getRegion();
                    // Example: for 100x50 bounds (5000 pixels), a 40x20 fit (800) is used, but a
                    // 5x5 fit (25) is not.
                    if (fit.width * fit.height < bounds.width * bounds.height && fit.width * fit.height
                            > 25) {
                        bounds = fit;
                    }
                }

                // The size check uses the clamped w and h, not the fitted region.
                if (w > 0 && h > 0) {
                    image.setImage(ImageUtils.copy(workingImage).getSubimage(bounds.x, bounds.y, bounds.width, bounds.height));
                    image.setListener(AdvanceSimilarityMatcher.getInstance());
                    // The element model is cached, so all objects from one call share the same
                    // originator name.
                    ProjectModel project = createElementModel();
                    image.setOriginatorName(project.originator.getName());
                    image.originatorX = bounds.x;
                    image.originatorY = bounds.y;
                    object.addImage(image);
                    if (name != null) {
                        object.applyName(name, false, true, true);
                    }
                    objects.add(object);
                }
            } catch (Exception e) {
                _log.warn("can not extract object", e);
            }
        }

        return objects;
    }

    /**
     * Maps both null and empty strings to null, so callers test only one case.
     */
    private static String nonEmpty(String value) {
        if (value != null && !value.isEmpty()) {
            return value;
        }
        return null;
    }

    // Picks the name collected for the platform of the given device type
    private static String selectName(DeviceType deviceType, String nativeName, String wpName, String bbName,
                                     String iosName) {
        // Example: DeviceType.BB returns bbName. Any type other than IOS_APP, IOS, BB or WP8 falls
        // back to nativeName.
        if (deviceType != DeviceType.IOS_APP && deviceType != DeviceType.IOS) {
            if (deviceType == DeviceType.BB)
                return bbName;
            if (deviceType == DeviceType.WP8)
                return wpName;
            return nativeName;
        }
        return iosName;
    }

    // Copies the identifiers of the device's own platform to the other platforms
    private void copyIdentifiers(ImageObject object, DeviceType deviceType) {
        // Each later non-empty value overwrites the method set by an earlier one, so the last kind
        // present decides each platform's method. Example: an ANDROID object with both id and text
        // ends with native method text. Device types outside these branches copy nothing.
        if (deviceType != DeviceType.IOS_APP && deviceType != DeviceType.IOS) {
            if (deviceType == DeviceType.ANDROID) {
                String xpath = nonEmpty(object.getNativeXpath());
                if (xpath != null) {
                    object.setNativeMethod("xpath");
                    object.setIosXpath(xpath);
                    object.setIosMethod("xpath");
                    object.setWpXpath(xpath);
                    object.setWpMethod("xpath");
                }
                String clazz = nonEmpty(object.getNativeClass());
                if (clazz != null) {
                    object.setNativeMethod("class");
                    object.setIosClass(clazz);
                    object.setIosMethod("class");
                    object.setWpClass(clazz);
                    object.setWpMethod("class");
                    object.setBbClass(clazz);
                    object.setBbMethod("class");
                }
                String id = nonEmpty(object.getNativeId());
                if (id != null) {
                    object.setNativeMethod("id");
                    object.setIosAccessibilityId(id);
                    object.setIosMethod("accessibilityIdentifier");
                    object.setWpName(id);
                    object.setWpMethod("name");
                }
                String contentDescription = nonEmpty(object.getNativeContentDescription());
                if (contentDescription != null) {
                    object.setNativeMethod("contentDescription");
                    object.setIosAccessibilityLabel(contentDescription);
                    object.setIosMethod("accessibilityLabel");
                    object.setWpContent(contentDescription);
                    object.setWpMethod("content");
                }
                String text = nonEmpty(object.getNativeText());
                if (text != null) {
                    object.setNativeMethod("text");
                    object.setIosText(text);
                    object.setIosMethod("text");
                    object.setWpText(text);
                    object.setWpMethod("text");
                    object.setBbText(text);
                    object.setBbMethod("text");
                }
                // A hint is mirrored only to the IOS placeholder.
                String hint = nonEmpty(object.getNativeHint());
                if (hint != null) {
                    object.setNativeMethod("hint");
                    object.setIosPlaceholder(hint);
                    object.setIosMethod("placeholder");
                }
            } else if (deviceType == DeviceType.WP8) {
                String xpath = nonEmpty(object.getWpXpath());
                if (xpath != null) {
                    object.setWpMethod("xpath");
                    object.setNativeXpath(xpath);
                    object.setNativeMethod("xpath");
                    object.setIosXpath(xpath);
                    object.setIosMethod("xpath");
                }
                String clazz = nonEmpty(object.getWpClass());
                if (clazz != null) {
                    object.setWpMethod("class");
                    object.setNativeClass(clazz);
                    object.setNativeMethod("class");
                    object.setIosClass(clazz);
                    object.setIosMethod("class");
                    object.setBbClass(clazz);
                    object.setBbMethod("class");
                }
                String wpName = nonEmpty(object.getWpName());
                if (wpName != null) {
                    object.setWpMethod("name");
                    object.setNativeId(wpName);
                    object.setNativeMethod("id");
                    object.setIosAccessibilityId(wpName);
                    object.setIosMethod("accessibilityIdentifier");
                }
                String contentDescription = nonEmpty(object.getNativeContentDescription());
                if (contentDescription != null) {
                    object.setNativeMethod("contentDescription");
                    object.setIosAccessibilityLabel(contentDescription);
                    object.setIosMethod("accessibilityLabel");
                    object.setWpContent(contentDescription);
                    object.setWpMethod("content");
                }
                String text = nonEmpty(object.getWpText());
                if (text != null) {
                    object.setNativeText(text);
                    object.setNativeMethod("text");
                    object.setIosText(text);
                    object.setIosMethod("text");
                    object.setBbText(text);
                    object.setBbMethod("text");
                }
            } else if (deviceType == DeviceType.BB) {
                // Only class and text are mirrored from BB values.
                String clazz = nonEmpty(object.getBbClass());
                if (clazz != null) {
                    object.setBbMethod("class");
                    object.setNativeClass(clazz);
                    object.setNativeMethod("class");
                    object.setIosClass(clazz);
                    object.setIosMethod("class");
                    object.setWpClass(clazz);
                    object.setWpMethod("class");
                }
                String text = nonEmpty(object.getBbText());
                if (text != null) {
                    object.setBbMethod("text");
                    object.setNativeText(text);
                    object.setNativeMethod("text");
                    object.setIosText(text);
                    object.setIosMethod("text");
                    object.setWpText(text);
                    object.setWpMethod("text");
                }
            }
        } else {
            // IOS and IOS_APP: a placeholder reaches only the native hint, and the BB fields
            // receive only class and text.
            String xpath = nonEmpty(object.getIosXpath());
            if (xpath != null) {
                object.setIosMethod("xpath");
                object.setNativeXpath(xpath);
                object.setNativeMethod("xpath");
                object.setWpXpath(xpath);
                object.setWpMethod("xpath");
            }
            String clazz = nonEmpty(object.getIosClass());
            if (clazz != null) {
                object.setIosMethod("class");
                object.setNativeClass(clazz);
                object.setNativeMethod("class");
                object.setWpClass(clazz);
                object.setWpMethod("class");
                object.setBbClass(clazz);
                object.setBbMethod("class");
            }
            String identifier = nonEmpty(object.getIosAccessibilityId());
            if (identifier != null) {
                object.setIosMethod("accessibilityIdentifier");
                object.setNativeId(identifier);
                object.setNativeMethod("id");
                object.setWpName(identifier);
                object.setWpMethod("name");
            }
            String label = nonEmpty(object.getIosAccessibilityLabel());
            if (label != null) {
                object.setIosMethod("accessibilityLabel");
                object.setNativeContentDescription(label);
                object.setNativeMethod("contentDescription");
                object.setWpContent(label);
                object.setWpMethod("content");
            }
            String text = nonEmpty(object.getIosText());
            if (text != null) {
                object.setIosMethod("text");
                object.setNativeText(text);
                object.setNativeMethod("text");
                object.setWpText(text);
                object.setWpMethod("text");
                object.setBbText(text);
                object.setBbMethod("text");
            }
            String placeholder = nonEmpty(object.getIosPlaceholder());
            if (placeholder != null) {
                object.setIosMethod("placeholder");
                object.setNativeHint(placeholder);
                object.setNativeMethod("hint");
            }
        }
    }


    /**
     * The first text, id or name attribute in the map's iteration order sets the web method and
     * value and supplies the trimmed name. Every attribute is then stored as a web identifier,
     * with only text values trimmed. Returns the passed name when no such attribute exists.
     */
    private static String collectPrimaryIdentifier(UiNode item, ImageObject object, String name) {

        for (NodeAttribute attr : item.getAttributes().values()) {
            if ("text".equals(attr.type)) {
                object.setWebMethod("text");
            } else if ("id".equals(attr.type)) {
                object.setWebMethod("id");
            } else if ("name".equals(attr.type)) {
                object.setWebMethod("name");
            } else
                continue;

            name = attr.value.trim();
            object.setWebValue(attr.value);
            object.setWebEnabled(true);
            break;
        }

        for (NodeAttribute attr : item.getAttributes().values()) {
            if ("text".equals(attr.type))
                object.putWebIdentifier(attr.type, attr.value.trim());
            else
                object.putWebIdentifier(attr.type, attr.value);
        }
        return name;
    }

    /**
     * The name is the first non-empty value among text, accessibility label, identifier,
     * placeholder and class. Example: empty text with label Save gives Save.
     */
    private static String collectIosProperties(UiNode item, ImageObject object, String name) {
        String text = item.getPropertyValue("text");
        String accessibilityLabel = item.getPropertyValue("accessibilityLabel");
        String accessibilityIdentifier = item.getPropertyValue("accessibilityIdentifier");
        String placeholder = item.getPropertyValue("placeholder");
        String clazz = item.getPropertyValue("class");
        object.setIosText(text);
        object.setIosAccessibilityLabel(accessibilityLabel);
        object.setIosAccessibilityId(accessibilityIdentifier);
        object.setIosPlaceholder(placeholder);
        object.setIosClass(clazz);

        if (text != null && !text.isEmpty()) {
            if (name == null)
                name = text;
        } else if (accessibilityLabel != null && !accessibilityLabel.isEmpty()) {
            if (name == null)
                name = accessibilityLabel;
        } else if (accessibilityIdentifier != null && !accessibilityIdentifier.isEmpty()) {
            if (name == null)
                name = accessibilityIdentifier;
        } else if (placeholder != null && !placeholder.isEmpty()) {
            if (name == null)
                name = placeholder;
        } else if (clazz != null && !clazz.isEmpty()) {
            if (name == null)
                name = clazz;
        }
        object.setIosEnabled(true);
        return name;
    }

    /**
     * Text and label attributes both write the BB text, so the later one in iteration order wins.
     * The name is the first attribute's value, whatever its type.
     */
    private static String collectLabelProperties(UiNode item, ImageObject object, String name) {
        for (NodeAttribute attr : item.getAttributes().values()) {
            if ("text".equals(attr.type) || "label".equals(attr.type)) {
                object.setBbText(attr.value);
            } else if ("class".equals(attr.type)) {
                object.setBbClass(attr.value);
            }
            if (name == null)
                name = attr.value;
        }
        object.setBbEnabled(true);
        return name;
    }

    /**
     * The name is the first attribute's value, whatever its type, even if that attribute sets no
     * WP field.
     */
    private static String collectValueProperties(UiNode item, ImageObject object, String name) {
        for (NodeAttribute attr : item.getAttributes().values()) {
            if ("text".equals(attr.type)) {
                object.setWpText(attr.value);
            } else if ("name".equals(attr.type)) {
                object.setWpName(attr.value);
            } else if ("class".equals(attr.type)) {
                object.setWpClass(attr.value);
            } else if ("content".equals(attr.type)) {
                object.setWpContent(attr.value);
            }
            if (name == null)
                name = attr.value;
        }
        object.setWpEnabled(true);
        return name;
    }

    private static String collectNativeProperties(UiNode item, ImageObject object, String name) {
        String id = item.getPropertyValue("id");
        // An id equal to NO_ID, in any letter case, counts as missing.
        if (id == null || id.equalsIgnoreCase("NO_ID")) {
            id = null;
        }
        String text = item.getPropertyValue("text");
        String clazz = item.getPropertyValue("class");
        String contentDescription = item.getPropertyValue("contentDescription");
        String hint = item.getPropertyValue("hint");
        object.setNativeContentDescription(contentDescription);
        object.setNativeText(text);
        object.setNativeId(id);
        object.setNativeClass(clazz);
        object.setNativeHint(hint);
        object.setNativeEnabled(true);

        // Name priority is hint, then text, then id, then content description. Unlike hint and
        // text, an empty id or an empty content description is still taken as the name.
        if (hint != null && !hint.isEmpty()) {
            if (name == null)
                name = hint;
        } else if (text != null && !text.isEmpty()) {
            if (name == null)
                name = text;
        } else if (id != null) {
            if (name == null)
                name = id;
        } else if (contentDescription != null) {
            if (name == null)
                name = contentDescription;
        }
        return name;
    }

    /**
     * Notified with image coordinates on every move and, in inspect mode, on every drag once a
     * press has been recorded.
     */
    public ArrayList<ImagePointListener> listeners = new ArrayList<ImagePointListener>();


    /**
     * In inspect mode, a left drag updates the selection and reports the point, its pixel colour
     * (white outside the image), the drag size in image pixels and the image size. Example:
     * dragging from x 100 to 300 at zoom 0.5 reports width 400.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (inspectMode) {
            if (rightButtonDown)
                return;

            if (selectionTool.drag(e.getPoint())) {
                this.repaint();
            }
            if (e != null && dragStart != null) {
                Point imagePoint = new Point((int) (e.getX() / zoom), (int) (e.getY() / zoom));
                int color = 0xFFFFFF;

                if (ImageUtils.isPointInImage(image, imagePoint)) {
                    // The mask drops alpha, so only RGB is reported.
                    color = image.getRGB(imagePoint.x, imagePoint.y) & 0xFFFFFF;
                }

                Dimension selection = new Dimension((int) (Math.abs(dragStart.x - e.getX()) / zoom), (int) (Math.abs(dragStart.y - e.getY()) / zoom));

                Dimension imageSize = null;
                if (image != null)
                    imageSize = new Dimension(image.getWidth(), image.getHeight());

                for (ImagePointListener listener : listeners) {
                    listener.onImagePoint(imagePoint.x, imagePoint.y, selection, color, true, imageSize);
                }
            }
            return;
        }
    }

    /**
     * Listeners hear every move, in any mode. The hover search runs only in inspect mode and only
     * while the selection is unlocked.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        Point imagePoint = new Point((int) (e.getX() / zoom), (int) (e.getY() / zoom));
        fireMouseMoved(imagePoint);

        if (!inspectMode)
            return;

        if (selectionLocked)
            return;

        if (selectionTool.move(e.getPoint())) {
            this.repaint();
        }

        if (ImageUtils.isPointInImage(image, imagePoint)) {
            TouchTiming timing = (viewMode == DeviceState.LARGE) ? TouchTiming.largeProfile : TouchTiming.smallProfile;

            // The search square has side retryCount and starts at the cursor, so it must fit
            // inside the image. A failed detection keeps the previous hoverRect.
            if (imagePoint.x + timing.retryCount < image.getWidth() && imagePoint.y + timing.retryCount < image.getHeight()) {
                Rectangle rect = new Rectangle(imagePoint.x, imagePoint.y, timing.retryCount, timing.retryCount);

                RegionDetector matcher = new RegionDetector(image, rect,
                        timing.longPressTimeout, timing.swipeMinSteps, timing.swipeMaxSteps, timing.swipeDelay);
                if (matcher.detect(true)) {
                    hoverRect = matcher.getRegion();
                    repaint();
                }
            }
        } else {
            // Leaving the image clears the hover rectangle without requesting a repaint.
            hoverRect = null;
        }
    }

    public final boolean isInspecting() {
        return inspectMode;
    }

    // The window's overlay (ScreenOverlay) names of the members above.

    @Override
    public final Point getScreenPoint(Point fullImagePoint) {
        return toScreenPoint(fullImagePoint);
    }

    @Override
    public final Point getRawPoint(Point screenPoint) {
        return toImagePoint(screenPoint);
    }

    /**
     * Arms the highlight without repainting. It appears at the next repaint.
     */
    @Override
    public final void presentTemptRec(Rectangle rect) {
        setHighlightRect(rect);
    }

    /**
     * Shows the rectangle now; the repaint after duration milliseconds leaves it out again.
     */
    @Override
    public final void presentTemptRec(Rectangle rect, int duration) {
        setHighlightRect(rect);
        repaint();
        // A javax.swing.Timer runs its listener on the event dispatch thread, and
        // setRepeats(false) makes it fire only once.
        javax.swing.Timer timer = new javax.swing.Timer(duration, e -> repaint());
        timer.setRepeats(false);
        timer.start();
    }

    @Override
    public final double presentTempArrow(Point screenPoint0, Point screenPoint1, boolean head0, boolean head1) {
        // The two flags become reverseLine and reverseEnds. paintComponent multiplies the points
        // by zoom, so they are taken as image coordinates.
        return setPressPoints(screenPoint0, screenPoint1, head0, head1);
    }

    /** The object spy (hierarchy) mode: presses pick elements instead of reaching the device. */
    @Override
    public final boolean isHierarcyMode() {
        return extractionMode;
    }

    @Override
    public final boolean isInObjectSpy() {
        // Reports the same flag as isHierarcyMode.
        return extractionMode;
    }

    /** Alt held: elements are marked while the mouse moves. */
    @Override
    public final boolean isAlt() {
        // Reports inspect mode.
        return isInspecting();
    }

    @Override
    public final BufferedImage getDisconnectedImage() {
        return disconnectedImage;
    }

    @Override
    public final void setSelectedNode(com.torlelin.device.dump.ViewNode selectedNode) {
        // The node is not stored; only a repaint is requested.
        repaint();
    }

    @Override
    public final void modelUpdated(com.torlelin.device.dump.ViewNode root) {
        repaint();
    }

    @Override
    public final ProjectModel getProject() {
        // Builds or returns the cached element model, so workingImage must already exist.
        return createElementModel();
    }
}
