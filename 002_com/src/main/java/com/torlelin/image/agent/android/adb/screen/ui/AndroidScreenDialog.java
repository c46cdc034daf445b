package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.device.AbstractDevice;
import com.torlelin.image.agent.android.adb.screen.injector.InjectorControl;
import com.torlelin.image.deviceactions.events.DeviceButton;
import com.torlelin.image.deviceactions.events.KeyDispatcher;
import com.torlelin.image.multiplier.RollManager;

import imagestudio.ImageStudioApp;
import imagestudio.Messages;
import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;
import imagestudio.panels.DeviceWindow;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;

import javax.swing.JButton;
import javax.swing.JComponent;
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
	 * Injection access control
	 */
	InjectorControl injectorControl;
	
	/**
	 * Dialog size
	 */
	Dimension lastSize = new Dimension(0, 0);
	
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
		layoutComponents();
		registerListeners();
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
			injectorControl.setCallback(new InjectorCallback(this));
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

	}


	/**
	 * Create tool-bar between the 2 menus and the image panel
	 * 
	 * @return
	 */
	protected final JComponent createToolBar() {

		toolBar.setFloatable(false);
		toolBar.add(homeButton);
		toolBar.add(menuButton);
		toolBar.add(backButton);

		toolBar.addSeparator();


		toolBar.add(selectionButton);

		// Object spy button depends on the license state
		boolean freeTrial = !LicenseManager3.getInstance().isObjectSpyDisabled() && (!ImageStudioApp.restrictedMode || ImageStudioApp.objectSpyEnabled || RollManager.isLicensed());
		if (freeTrial) {
			toolBar.add(objectSpyButton);
		}
		toolBar.addSeparator();

		// Replay button
		if (ImageStudioApp.restrictedMode) {
			toolBar.add(replayButton);
		}
		toolBar.add(optionsButton);


		deviceBar.add(closeKeyboardButton);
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
	protected final void registerListeners() {
		super.registerListeners();
		addWindowListener(new DialogDisposeListener(this));
		addWindowListener(new EmptyWindowListener(this));

		// object spy action listener
		objectSpyButton.addActionListener(createObjectSpyListener());

		// When keys are disabled the buttons are still shown but send nothing. Each listener gets
		// a text token, an AWT key code and an Android keycode name.
		if (!ImageStudioApp.keysDisabled) {

			homeButton.addActionListener(new KeyPressListener(this, "{HOME}", KeyEvent.VK_HOME, "KEYCODE_HOME"));
			
			closeKeyboardButton.addActionListener(new KeyPressListener(this, "{CloseKeyboard}", 123, "KEYCODE_CLOSEKEYBOARD"));
			
			menuButton.addActionListener(new KeyPressListener(this, "{F2}", KeyEvent.VK_F2, "KEYCODE_MENU"));
			
			backButton.addActionListener(new KeyPressListener(this, "{ESC}", KeyEvent.VK_ESCAPE, "KEYCODE_BACK"));

			searchButton.addActionListener(new KeyPressListener(this, "{F5}", KeyEvent.VK_F5, "KEYCODE_SEARCH"));

		}

		// Added whether or not keys are disabled.
		homeButton.addMouseListener(new WakeOnClickListener(this));

		// Register the device with the dispose listener
		DialogDisposeListener.register(device);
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
