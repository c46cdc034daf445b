/*
 * Android device mirror frame that receives connection changes and screen frames from the mirror.
 * It resizes itself when the frame size changes and passes each frame to the image panel jp when
 * jp exists. The constructor runs initialize, buildLayout, initEventHandling and
 * registerScreenListener in that order. The injector field is shared with this package's
 * listeners: hardkey presses are dropped while it is null, and the window-close handler closes it.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.ScreenDataListener;
import com.torlelin.utils.MessageBundle;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.Closeable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import imagestudio.panels.BaseDeviceFrame;

public abstract class AndroidScreenPanel extends BaseDeviceFrame implements ConnectionListener, ScreenDataListener {

    private static Logger _log = Logger.getLogger(AndroidScreenPanel.class);

    protected JButton jbKbMenu;
    protected JButton jbKbBack;
    private JButton jbKbSearch;

    /**
     * Package-visible so the listeners here can test and close it; setInjector with null also
     * marks jp as disconnected.
     */
    Closeable injector;
    /**
     * Size of the last frame handled. Because it starts at 0x0, the first non-empty frame always
     * takes the resize branch.
     */
    private Dimension oldImageDimension = new Dimension(0, 0);

    @Override
    public void setInjector(Object injector, Object extra) {
        // A non-null argument must implement Closeable, or this cast throws.
        this.injector = (Closeable) injector;
        if (injector == null && jp != null) {
            jp.setConnect(false);
            return;
        }
    }

    @Override
    public void onConnectionChange(Device device, boolean connected) {
        if (jp != null) {
            jp.setConnect(connected);
            jp.repaint();
        }
    }

    @Override
    public void handleNewScreenData(DeviceScreen imageData) {
        Dimension imageDimension = new Dimension(imageData.getWidth(), imageData.getHeight());
        boolean isLandscape = imageDimension.width > imageDimension.height;
        // Resizing runs only when the width or height changes, so the layout work is not repeated
        // on every frame.
        if (imageDimension.width != oldImageDimension.width || imageDimension.height != oldImageDimension.height) {
            if (jp != null) {
                jp.setPreferredSize(imageDimension);
            }
            // scale the frame so that the longer image side fits 80% of the screen height
            Dimension screenDimension = Toolkit.getDefaultToolkit().getScreenSize();
            double imageWideSize = Math.max(imageDimension.width, imageDimension.height);
            // Example: a screen 1080 high and a 1080x2340 image give ratio 864/2340 ≈ 0.369, which
            // makes the frame about 398x864.
            double ratio = screenDimension.height * 0.8 / imageWideSize;
            Dimension frameSize = new Dimension((int) (imageDimension.getWidth() * ratio), (int) (imageDimension.getHeight() * ratio));
            setPreferredSize(frameSize);
            if (jp != null) {
                // In scroll mode, jp keeps the full image size at rate 1.0 while the frame keeps
                // the scaled size.
                if (scroll) {
                    jp.setTargetRate(1.0);
                    jp.setPreferredSize(imageDimension);
                    setPreferredSize(frameSize);
                } else if (screenDimension.height * 0.8 < imageDimension.height || screenDimension.width * 0.8 < imageDimension.width) {
                    jp.setTargetRate(ratio);
                    jp.setPreferredSize(frameSize);
                }
            }
            jtbHardkeys.revalidate();
            // pack and toFront are deferred to the event dispatch thread and run after the
            // preferred sizes above have been set.
            SwingUtilities.invokeLater(() -> {
                pack();
                toFront();
            });
            oldImageDimension.setSize(imageDimension.width, imageDimension.height);
        }
        if (jp != null) {
            // Every frame is passed on, whether or not its size changed. isLandscape is true only
            // when width exceeds height, so a square frame counts as portrait.
            jp.handleNewImage(imageDimension, imageData.image, isLandscape);
        }
    }

    public String getDeviceName() {
        return device.getDeviceInfo().toString();
    }


    @Override
    public void initialize() {
        super.initialize();
        jbKbMenu = new imagestudio.panels.buttons.DeviceKeyButton(device, com.torlelin.image.agent.DeviceKey.Menu);
        // The key buttons are not focusable, so clicking them leaves keyboard focus where it was.
        jbKbMenu.setFocusable(false);
        jbKbMenu.setIcon(imagestudio.actions.IconLoader.load("/imagestudio/resources/ico_menu"));
        jbKbMenu.setToolTipText(MessageBundle.getString("androidScreen.Menu.tootlip"));
        jbKbMenu.setPreferredSize(DEFAULT_BUTTON_SIZE);
        jbKbBack = new imagestudio.panels.buttons.DeviceKeyButton(device, com.torlelin.image.agent.DeviceKey.Back);
        jbKbBack.setFocusable(false);
        jbKbBack.setIcon(imagestudio.actions.IconLoader.load("/imagestudio/resources/ico_back"));
        jbKbBack.setToolTipText(MessageBundle.getString("androidScreen.Back.tootlip"));
        jbKbBack.setPreferredSize(DEFAULT_BUTTON_SIZE);
        jbKbSearch = new imagestudio.panels.buttons.DeviceKeyButton(device, com.torlelin.image.agent.DeviceKey.Search);
        jbKbSearch.setFocusable(false);
        jbKbSearch.setIcon(imagestudio.actions.IconLoader.load("/imagestudio/resources/search"));
        jbKbSearch.setToolTipText(MessageBundle.getString("androidScreen.Search.tootlip"));
        jbKbSearch.setPreferredSize(DEFAULT_BUTTON_SIZE);
        jbkbUnlock = new imagestudio.panels.buttons.DeviceKeyButton(device, com.torlelin.image.agent.DeviceKey.Unlock);
        jbkbUnlock.setFocusable(false);
        jbkbUnlock.setIcon(imagestudio.actions.IconLoader.load("/imagestudio/resources/Unlock"));
        jbkbUnlock.setToolTipText("Unlock the device");
        jbkbUnlock.setPreferredSize(DEFAULT_BUTTON_SIZE);
    }

    protected abstract JComponent buildToolbarLayout();

    @Override
    protected void initEventHandling() {
        super.initEventHandling();
        addWindowListener(new WindowClosedHandler(this));
        jbKbHierarcy.addActionListener(newHierarchyListener());
        jbKbHome.addMouseListener(new DeviceWakeClickListener(this));
        jp.resetMouseAdapter(device);
        keyDispatcher = new com.torlelin.image.deviceactions.events.KeyDispatcher(device, this);
        // The dispatcher is registered with the current focus manager, which hands key events to
        // it before normal dispatch.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
        _log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
    }

    protected MouseAdapter newKeyboardListener() {
        return null;
    }

    /**
     * Overridable factory for the hierarchy toggle's listener; the default starts the
     * HierarchyActionListener flow.
     */
    protected ActionListener newHierarchyListener() {
        return new HierarchyActionListener(this);
    }

    /**
     * initEventHandling dereferences jp and the toolbar buttons, so it must follow initialize and
     * buildLayout.
     */
    public AndroidScreenPanel(AbstractDevice device) {
        super(device, com.torlelin.imagestudio.model.Platform.ANDROID);
        initialize();
        buildLayout();
        initEventHandling();
        registerScreenListener();
    }


}
