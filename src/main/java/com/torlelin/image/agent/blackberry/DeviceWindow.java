/*
 * A Swing frame that shows a mirrored device screen and forwards user input to the device. The
 * constructor styles the root pane, builds the toolbars and screen area in initialize, and
 * registers a global KeyDispatcher. setDevice attaches the connection, after which screen frames
 * arrive in handleNewScreenData. The button, key, mouse, Object Spy and close listeners all hold
 * this window and read its device field directly, and the key and mouse listeners ignore input
 * while device is null.
 */
package com.torlelin.image.agent.blackberry;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.ConnectionSource;
import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.ScreenDataListener;
import com.torlelin.image.app.mode.AppMode;
import com.torlelin.imagestudio.model.DeviceType;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.actions.DeviceCategory;
import imagestudio.app.controller.ApplicationController;
import imagestudio.UiConstants;
import imagestudio.panels.BaseDeviceFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class DeviceWindow extends BaseDeviceFrame implements ConnectionListener, ScreenDataListener {

	private JToolBar jtbHardkeys = new JToolBar();
	private JToolBar jtbArrowKeys = new JToolBar();
	private JButton jbKbMenu = new JButton();
	private JButton jbKbBack = new JButton();
	private JButton jbKbPhoneOn = new JButton();
	private JButton jbKbPhoneOff = new JButton();
	private JButton upArrowButton = new JButton();
	private JButton downArrowButton = new JButton();
	private JButton leftArrowButton = new JButton();
	private JButton rightArrowButton = new JButton();
	/**
	 * Package-visible so the hierarchy listener and threads can read and reset its selection.
	 */
	JToggleButton jbKbHierarcy = new JToggleButton();
	/**
	 * Null until setDevice; the listener classes read it directly on every event.
	 */
	DeviceConnection device;
	/**
	 * Last frame size seen; a different size triggers the relayout in handleNewScreenData.
	 */
	private Dimension oldImageDimension = null;
	/**
	 * Last reported state, so onConnectionChange reacts only to transitions.
	 */
	private boolean connected=false;

	public DeviceWindow(AbstractDevice dev) {
		super(dev, DeviceType.BB);
		setUndecorated(false);
		JRootPane rootPane = this.getRootPane();
		rootPane.setUI(new AlloyRootPaneUI());
		rootPane.setBorder(UiConstants.EMPTY_BORDER);
		rootPane.setWindowDecorationStyle(JRootPane.FRAME);
		initialize();
		// The focus manager passes this dispatcher key events from every window, which is why
		// KeyDispatcher checks isActive itself.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new KeyDispatcher(this));
	}
	
	@Override
	public DeviceConnection getDevice() {
		return device;
	}

	/**
	 * The key and mouse listeners forward nothing until this has been called; it then calls
	 * registerScreenListener.
	 */
	public void setDevice(DeviceConnection device) {
		this.device = device;
		this.registerScreenListener();
	}

	/**
	 * On the first frame or a size change, sizes jp to the image, scales it down when it is taller
	 * than 80% of the screen, packs, centres on the main frame and raises the window. Every frame
	 * is then passed on, with a landscape flag set when it is wider than tall. Example: screen
	 * height 1000 gives a limit of 800, so a 960x1600 frame gets rate 0.5 and is shown at 480x800.
	 */
	@Override
	public void handleNewScreenData(DeviceScreen ds) {
		Dimension newDimension = new Dimension(ds.getWidth(), ds.getHeight());
		BufferedImage image = ds.image;
		boolean isLandscape = newDimension.width > newDimension.height;
		
		if (this.oldImageDimension == null	|| !newDimension.equals(this.oldImageDimension)) {
			jp.setPreferredSize(newDimension);	
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			if (d.height*0.8 < newDimension.height) {
	        	double rate = (d.height*0.8/newDimension.height);
	        	jp.setTargetRate(rate);
	        	Dimension od = new Dimension((int)(newDimension.getWidth()*rate), (int)(newDimension.getHeight()*rate));
	            jp.setPreferredSize(od);
	        }
			pack();
			setLocationRelativeTo(ApplicationController.getInstance().getFrame());
			toFront();	
			// Stored only after the relayout, so later frames of the same size go straight to
			// handleNewImage.
			this.oldImageDimension = newDimension;
		}
		jp.handleNewImage(newDimension, image, isLandscape);
	}

	/**
	 * On a drop to disconnected it clears the device's session before updating jp, so device must
	 * already be set when a disconnect is reported.
	 */
	@Override
	public void onConnectionChange(ConnectionSource source, boolean connected) {
		if (this.connected != connected) {
			this.connected = connected;
			if (!connected) {
				device.setSession((DeviceSession)null);
			}
			jp.setConnect(connected);
		}
		
	}
	@Override
	protected void initEventHandling() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}
	protected MouseAdapter newKeyboardListener() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}
	protected ActionListener newHierarchyListener() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	/**
	 * This method initializes this
	 */
	@Override
	public void initialize() { // initializing UI

		// Toolbar buttons are made non-focusable so clicking them does not take keyboard focus.
		jbKbMenu.setFocusable(false);
		jbKbMenu.setIcon(DeviceCategory.createImageIcon("/imagestudio/resources/menu"));
		jbKbMenu.setToolTipText("Menu");

		jbKbBack.setFocusable(false);
		jbKbBack.setIcon(DeviceCategory.createImageIcon("/imagestudio/resources/back"));
		jbKbBack.setToolTipText("Back");

		jbKbPhoneOn.setFocusable(false);
		jbKbPhoneOn.setIcon(DeviceCategory.createImageIcon("/imagestudio/resources/call"));
		jbKbPhoneOn.setToolTipText("Call");

		jbKbPhoneOff.setFocusable(false);
		jbKbPhoneOff.setIcon(DeviceCategory.createImageIcon("/imagestudio/resources/Hang_24"));
		jbKbPhoneOff.setToolTipText("End call");

		upArrowButton.setFocusable(false);
		upArrowButton.setToolTipText("");
		upArrowButton.setText("");

		downArrowButton.setFocusable(false);
		downArrowButton.setToolTipText("Down");
		downArrowButton.setText("Down");

		leftArrowButton.setFocusable(false);
		leftArrowButton.setToolTipText("Left");
		leftArrowButton.setText("Left");

		rightArrowButton.setFocusable(false);
		rightArrowButton.setToolTipText("Right");
		rightArrowButton.setText("Right");

		// Each button is bound to a pair of codes: a KeyCodes value for the device and a KeyEvent
		// value; for Back both are VK_ESCAPE.
		this.addButtonListener(jbKbMenu, KeyCodes.MENU, KeyEvent.VK_F12);
		this.addButtonListener(jbKbBack, KeyEvent.VK_ESCAPE, KeyEvent.VK_ESCAPE);
		this.addButtonListener(jbKbPhoneOn, KeyCodes.CALL, KeyEvent.VK_F3);
		this.addButtonListener(jbKbPhoneOff, KeyCodes.END_CALL, KeyEvent.VK_F4);

		this.addTrackballListener(upArrowButton, KeyCodes.UP, KeyEvent.VK_UP);
		this.addTrackballListener(downArrowButton, KeyCodes.DOWN, KeyEvent.VK_DOWN);
		this.addTrackballListener(leftArrowButton, KeyCodes.LEFT, KeyEvent.VK_LEFT);
		this.addTrackballListener(rightArrowButton, KeyCodes.RIGHT, KeyEvent.VK_RIGHT);

		jtbHardkeys.add(jbKbMenu);
		jtbHardkeys.add(jbKbBack);
		jtbHardkeys.add(jbKbPhoneOn);
		jtbHardkeys.add(jbKbPhoneOff);
		jbKbHierarcy.setFocusable(false);
		jbKbHierarcy.setText(null);
		jbKbHierarcy.setIcon(DeviceCategory.createImageIcon("/imagestudio/resources/spy"));
		jbKbHierarcy.setToolTipText("Object Spy");
		jbKbHierarcy.addActionListener(new HierarchyToggleListener(this));
		jtbHardkeys.add(jbKbHierarcy);
		// In image-studio mode the Object Spy toggle is disabled, so it cannot be clicked there.
		if (AppMode.isImageStudioMode()) {
			jbKbHierarcy.setEnabled(false);
		}

		jtbArrowKeys.add(upArrowButton);
		jtbArrowKeys.add(downArrowButton);
		jtbArrowKeys.add(leftArrowButton);
		jtbArrowKeys.add(rightArrowButton);

		jtbHardkeys.setFloatable(false);
		jtbArrowKeys.setFloatable(false);
		setIconImage(DeviceCategory.createImageIcon("/imagestudio/resources/AddDeviceAction").getImage());
		// DISPOSE_ON_CLOSE makes closing fire windowClosed, which WindowCloseListener uses to
		// close the device and any properties dialog.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowCloseListener(this));
		// The toolbars sit below the screen area, hard keys above arrow keys.
		setLayout(new BorderLayout());
		JPanel pn = new JPanel(new BorderLayout());
		pn.add(jtbHardkeys,BorderLayout.NORTH);
		pn.add(jtbArrowKeys,BorderLayout.SOUTH);
		add(pn,BorderLayout.SOUTH);
		add(this.jp, BorderLayout.CENTER);
		pack();
		
		// One instance serves press, drag, release and wheel, because the release needs the start
		// point and drag flag recorded by the earlier events.
		ScreenMouseListener listener = new ScreenMouseListener(this);
		jp.addMouseMotionListener(listener);
		jp.addMouseListener(listener);
		jp.addMouseWheelListener(listener);
		
	}

	private void addButtonListener(JButton btn, final int keyCode, final int keyEvent) {
		btn.addActionListener(new HardKeyListener(this, keyCode, keyEvent));
	}

	private void addTrackballListener(JButton btn, final int keyCode, final int keyEvent) {
		btn.addActionListener(new TrackballListener(this, keyCode, keyEvent));
	}

	/**
	 * The window title is used as the device name.
	 */
	public String getDeviceName() {
		return this.getTitle();
	}

	@Override
	public void setStatusMessage(String string) {}

	@Override
	public void setInjector(Object process, Object threadId) {}

}
