/*
 * Builds the window that mirrors a device screen and turns user input into device commands. The
 * constructor styles the root pane, calls initialize to lay out two toolbars under the screen
 * panel and wire the listeners, then registers a global key dispatcher. Toolbar buttons, the key
 * dispatcher and the mouse handler read the package-visible session field and send through its
 * connection, doing nothing while it is null. Helper classes in this package share the window's
 * fields: the screen listener updates lastSize and connected, the spy toggle starts an element
 * dump, and the close listener releases the session.
 */
package com.torlelin.image.agent.mirror;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.multiplier.RollManager;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.BaseDialog;
import imagestudio.ImageStudioApp;
import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public final class DeviceWindow extends imagestudio.panels.DeviceWindow {
	private JToolBar topToolBar = new JToolBar();
	private JToolBar bottomToolBar = new JToolBar();
	private JButton menuButton = new JButton();
	private JButton backButton = new JButton();
	private JButton callButton = new JButton();
	private JButton endCallButton = new JButton();
	private JButton upButton = new JButton();
	private JButton downButton = new JButton();
	private JButton leftButton = new JButton();
	private JButton rightButton = new JButton();
	/**
	 * Package-visible so the dump worker and the properties close listener can unselect it when a
	 * dump fails, is cancelled or ends.
	 */
	JToggleButton spyToggle = new JToggleButton();

	BlackBerryDevice session;
	/**
	 * Screen size of the last frame that was laid out; null until the first frame, so that frame
	 * always triggers a resize and pack.
	 */
	Dimension lastSize = null;

	/**
	 * Holds the flag last passed to ScreenListener.setLandscape; only a change of value updates
	 * the screen panel.
	 */
	boolean connected = false;

	public DeviceWindow(AbstractDevice device) {
		super(device, DeviceState.BLACKBERRY);

		setUndecorated(false);

		getRootPane().setUI (new AlloyRootPaneUI());
		getRootPane().setBorder (BaseDialog.windowBorder);
        getRootPane().setWindowDecorationStyle(JRootPane.FRAME);

		initialize();

		// The dispatcher is registered with the focus manager for the whole application, so it
		// sees every key event; it checks that this window is active before forwarding anything.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyDispatcher(this));
	}

	public final String getDeviceName() {
		return getTitle();
	}

	public final void onStatus(String message) {}

	protected final void unsupportedAction() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	@Override
	public final void initialize() {
		super.initialize();
		// Buttons are not focusable, so clicking one leaves keyboard focus where it was and typed
		// keys keep reaching the window.
		menuButton.setFocusable(false);
		menuButton.setIcon(IconLoader.loadIcon("/imagestudio/resources/menu"));
		menuButton.setToolTipText("Menu");

		backButton.setFocusable(false);
		backButton.setIcon(IconLoader.loadIcon("/imagestudio/resources/back"));
		backButton.setToolTipText("Back");

		callButton.setFocusable(false);
		callButton.setIcon(IconLoader.loadIcon("/imagestudio/resources/call"));
		callButton.setToolTipText("Call");

		endCallButton.setFocusable(false);
		endCallButton.setIcon(IconLoader.loadIcon("/imagestudio/resources/Hang_24"));
		endCallButton.setToolTipText("End call");

		upButton.setFocusable(false);
		upButton.setToolTipText("");
		upButton.setText("");

		downButton.setFocusable(false);
		downButton.setToolTipText("Down");
		downButton.setText("Down");

		leftButton.setFocusable(false);
		leftButton.setToolTipText("Left");
		leftButton.setText("Left");

		rightButton.setFocusable(false);
		rightButton.setToolTipText("Right");
		rightButton.setText("Right");

		// Each press binding passes the first code to the connection as a keydown followed by a
		// keyup, and the second code to the window's key handler.
		bindPressKey(menuButton, 4098, 123);
		bindPressKey(backButton, KeyEvent.VK_ESCAPE, 27);
		bindPressKey(callButton, KeyEvent.VK_CONTROL, 114);
		bindPressKey(endCallButton, KeyEvent.VK_ALT, 115);

		// Arrow buttons use the repeat listener, which sends the first code through pressArrowKey
		// instead of a keydown and keyup pair.
		bindRepeatKey(upButton, KeyEvent.VK_UP, 38);
		bindRepeatKey(downButton, KeyEvent.VK_DOWN, 40);
		bindRepeatKey(leftButton, KeyEvent.VK_LEFT, 37);
		bindRepeatKey(rightButton, KeyEvent.VK_RIGHT, 39);

		topToolBar.add(menuButton);
		topToolBar.add(backButton);
		topToolBar.add(callButton);
		topToolBar.add(endCallButton);

		spyToggle.setFocusable(false);
		spyToggle.setText(null);
		spyToggle.setIcon(IconLoader.loadIcon("/imagestudio/resources/spy"));
		spyToggle.setToolTipText("Object Spy");
		spyToggle.addActionListener(new SpyToggleListener(this));
		topToolBar.add(spyToggle);

		// The spy toggle is disabled when mirroring is enabled outside trial mode, or when
		// RollManager reports a license.
		if ((ImageStudioApp.mirrorEnabled && !ImageStudioApp.trialMode) || RollManager.isLicensed()) {
			spyToggle.setEnabled(false);
		}

		bottomToolBar.add(upButton);
		bottomToolBar.add(downButton);
		bottomToolBar.add(leftButton);
		bottomToolBar.add(rightButton);

		topToolBar.setFloatable(false);
		bottomToolBar.setFloatable(false);

		setIconImage(IconLoader.loadIcon("/imagestudio/resources/AddDeviceAction").getImage());

		// DISPOSE_ON_CLOSE makes the window fire windowClosed, which the close listener uses to
		// close the session and the properties dialog.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new DeviceWindowCloseListener(this));

		setLayout(new BorderLayout());

		// Both toolbars share one panel at the bottom, top toolbar above bottom toolbar, leaving
		// the center to the screen panel.
		JPanel toolBarsPanel = new JPanel(new BorderLayout());
		toolBarsPanel.add(topToolBar, BorderLayout.NORTH);
		toolBarsPanel.add(bottomToolBar, BorderLayout.SOUTH);
		add(toolBarsPanel, BorderLayout.SOUTH);

		add(screenPanel, BorderLayout.CENTER);

		pack();

		// One handler instance takes press, drag, release and wheel events, so its swipe state
		// spans a whole gesture.
		MouseInputHandler handler = new MouseInputHandler(this);
		screenPanel.addMouseMotionListener(handler);
		screenPanel.addMouseListener(handler);
		screenPanel.addMouseWheelListener(handler);
	}

	private void bindPressKey(JButton button, int awtCode, int androidCode) {
		button.addActionListener(new KeyPressListener(this, awtCode,
				androidCode));
	}

	private void bindRepeatKey(JButton button, int awtCode, int androidCode) {
		button.addActionListener(new KeyRepeatListener(this, awtCode,
				androidCode));
	}

	protected final MouseAdapter createMouseHandler() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	protected final ActionListener createKeyHandler() {
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	/**
	 * Returns the session field, so callers get null until a session is assigned.
	 */
	@Override
	public final AbstractDevice getDevice() {
		return session;
	}
}
