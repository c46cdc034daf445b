package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.mirror.DeviceEventBus;
import com.torlelin.image.agent.android.adb.screen.injector.InjectorControl;
import com.torlelin.image.deviceactions.events.DeviceButton;
import com.torlelin.image.deviceactions.events.KeyDispatcher;
import com.torlelin.image.multiplier.RollManager;

import imagestudio.ImageStudioApp;
import imagestudio.Messages;
import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;
import imagestudio.panels.DeviceWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * 
 * Screen dialog of an Android device
 * 
 * 
 */
public class AndroidScreenDialog extends DeviceWindow {
	
	/**
	 * BACK key button
	 */
	JButton backButton;
	
	/**
	 * MENU key button
	 */
	JButton menuButton;

	/**
	 * SEARCH key button
	 */
	private JButton searchButton;

	/**
	 * Device keys shown under the screen: home, unlock, volume and power; options opens the
	 * device's options.
	 */
	JButton homeButton, unlockButton, volumeButton, powerButton, optionsButton;

	/**
	 * Orientation toggle, rectangle selection and replay of the recorded steps
	 */
	JButton orientationButton, selectionButton, replayButton;

	/**
	 * Tool-bar of the device keys, under the screen
	 */
	JToolBar deviceBar = new JToolBar();

	/**
	 * Key dispatcher of the device, registered with the focus manager
	 */
	KeyDispatcher keyDispatcher;

	/**
	 * Runs the object spy's screen processing off the event thread
	 */
	final ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * In scroll mode the screen panel keeps the device's size and the window scrolls it
	 */
	boolean scroll = false;
	

	/**
	 * Injection access control
	 */
	InjectorControl injectorControl;
	
	/**
	 * Dialog size
	 */
	Dimension currentSize = new Dimension(0, 0);
	
	/**
	 * Log4J Logger
	 */
	private static Logger _log = Logger.getLogger(AndroidScreenDialog.class);

	/**
	 * Ctor
	 *
	 * @param device
	 */
	public AndroidScreenDialog(AbstractDevice device) {
		// The order matters: initialize creates the buttons that registerListeners attaches
		// listeners to.
		super(device, DeviceState.DEFAULT);

		initialize();
		buildPanels();
		setupListeners();
	}

	/**
	 * Inject control flow into device
	 * 
	 * @param injectorControl
	 */
	public final void setInjectorControl(InjectorControl injectorControl) {
		// A null control turns injection off through a static setting of the dispose listener.
		this.injectorControl = injectorControl;
		if (injectorControl != null) {
			injectorControl.setCallback(new ScreenFrameListener(this));
		} else {
			DialogDisposeListener.setInjectionEnabled(false);
		}
	}

	public final String getDeviceName() {
		return device.getDeviceInfo().toString();
	}

	@Override
	public final void initialize() {
		// Base setup runs first. Buttons are not focusable, so clicking them does not take
		// keyboard focus.
		super.initialize();

		menuButton = new DeviceButton(device, HardwareKey.Menu);
		menuButton.setFocusable(false);
		menuButton.setIcon(IconLoader.load("/imagestudio/resources/ico_menu"));
		menuButton.setToolTipText(Messages.getString("androidScreen.Menu.tootlip"));
		menuButton.setPreferredSize(buttonSize);

		backButton = new DeviceButton(device, HardwareKey.Back);
		backButton.setFocusable(false);
		backButton.setIcon(IconLoader.load("/imagestudio/resources/ico_back"));
		backButton.setToolTipText(Messages.getString("androidScreen.Back.tootlip"));
		backButton.setPreferredSize(buttonSize);

		searchButton = new DeviceButton(device, HardwareKey.Search);
		searchButton.setFocusable(false);
		searchButton.setIcon(IconLoader.load("/imagestudio/resources/search"));
		searchButton.setToolTipText(Messages.getString("androidScreen.Search.tootlip"));
		searchButton.setPreferredSize(buttonSize);

		unlockButton = new DeviceButton(device, HardwareKey.Unlock);
		unlockButton.setFocusable(false);
		unlockButton.setIcon(IconLoader.load("/imagestudio/resources/Unlock"));
		unlockButton.setToolTipText("Unlock the device");
		unlockButton.setPreferredSize(buttonSize);

		homeButton = setupButton(new DeviceButton(device, HardwareKey.Home), HardwareKey.Home.iconPath, "Home");
		powerButton = setupButton(new DeviceButton(device, HardwareKey.Power), HardwareKey.Power.iconPath, "Power");
		orientationButton = setupButton(new DeviceButton(device, HardwareKey.Landscape), HardwareKey.Landscape.iconPath, "Toggle Orientation");
		volumeButton = setupButton(new JButton(), "/imagestudio/resources/ico_volume", "Volume");
		selectionButton = setupButton(new JButton(), "/imagestudio/resources/ico_selection", "Select an area");
		replayButton = setupButton(new JButton(), "/imagestudio/resources/ico_replay", "Replay");
		optionsButton = setupButton(new JButton(), "/imagestudio/resources/ico_options", "Options");
	}

	private JButton setupButton(JButton button, String icon, String toolTip) {
		button.setFocusable(false);
		button.setIcon(IconLoader.load(icon));
		button.setToolTipText(toolTip);
		button.setPreferredSize(buttonSize);
		return button;
	}

	/**
	 * Shows the device keys under the screen and refreshes both bars
	 */
	private void refreshBars() {
		deviceBar.setFloatable(false);
		footerPanel.add(deviceBar, BorderLayout.CENTER);
		deviceBar.revalidate();
		deviceBar.repaint();
		refreshToolbar();
	}


	/**
	 * Create tool-bar between the 2 menus and the image panel
	 * 
	 * @return
	 */
	protected final JComponent createToolbar() {

		toolBar.setFloatable(false);
		toolBar.add(homeButton);
		toolBar.add(menuButton);
		toolBar.add(backButton);

		toolBar.addSeparator();


		toolBar.add(selectionButton);

		// Object spy button depends on the license state
		boolean freeTrial = !LicenseManager3.getInstance().isObjectSpyDisabled() && (!ImageStudioApp.restrictedMode || ImageStudioApp.objectSpyEnabled || RollManager.isLicensed());
		if (freeTrial) {
			toolBar.add(spyToggle);
		}
		toolBar.addSeparator();

		// Replay button
		if (ImageStudioApp.restrictedMode) {
			toolBar.add(replayButton);
		}
		toolBar.add(optionsButton);


		deviceBar.add(keyboardButton);
		deviceBar.add(orientationButton);

		deviceBar.add(unlockButton);
		deviceBar.add(volumeButton);
		deviceBar.add(powerButton);

		// Runs after both bars are filled.
		refreshBars();

		return toolBar;
	}

	/**
	 * Register all listeners for user action triggers
	 */
	@Override
	protected final void setupListeners() {
		super.setupListeners();
		addWindowListener(new DialogDisposeListener(this));
		addWindowListener(new EmptyWindowListener(this));

		// object spy action listener
		spyToggle.addActionListener(createObjectSpyListener());

		// When keys are disabled the buttons are still shown but send nothing. Each listener gets
		// a text token, an AWT key code and an Android keycode name.
		if (!ImageStudioApp.keysDisabled) {

			homeButton.addActionListener(new KeyPressListener(this, "{HOME}", KeyEvent.VK_HOME, "KEYCODE_HOME"));
			
			keyboardButton.addActionListener(new KeyPressListener(this, "{CloseKeyboard}", 123, "KEYCODE_CLOSEKEYBOARD"));
			
			menuButton.addActionListener(new KeyPressListener(this, "{F2}", KeyEvent.VK_F2, "KEYCODE_MENU"));
			
			backButton.addActionListener(new KeyPressListener(this, "{ESC}", KeyEvent.VK_ESCAPE, "KEYCODE_BACK"));

			searchButton.addActionListener(new KeyPressListener(this, "{F5}", KeyEvent.VK_F5, "KEYCODE_SEARCH"));

		}

		// Added whether or not keys are disabled.
		homeButton.addMouseListener(new WakeOnClickListener(this));

		// Register the device with the dispose listener
		DialogDisposeListener.register(device);
		screenPanel.installDeviceListener(device);
		// The device's screen capture hands its frames to the window through the event bus
		DeviceEventBus.INSTANCE.addListener(device, this, new ScreenFrameListener(this));
		// Registered with the focus manager, so it sees key events for the whole application, not
		// just this window.
		keyDispatcher = new KeyDispatcher(device, this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);

		_log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
	}

	protected final MouseAdapter createImageClickListener() {
		return null;
	}

	protected final ActionListener createObjectSpyListener() {
		return new ObjectSpyToggleListener(this);
	}

	public static void main(String[] args) {
		// Arguments are parsed before the UI is built on the event dispatch thread.
		parseArguments(args);
		javax.swing.SwingUtilities.invokeLater(new DemoLauncher());
	}
}
