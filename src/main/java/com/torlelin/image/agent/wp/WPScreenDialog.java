/*
 * Swing device window for a Windows Phone device. The constructor registers the device so screen
 * images reach the window, creates the back and home buttons, builds the panels and then wires the
 * listeners, which also starts a daemon RefreshThread. createToolbar lays out the buttons, shows
 * the spy and extra buttons according to licence and application flags, and adds the screen,
 * status and footer panels. refreshScreen switches the device into or out of non-instrumented mode
 * and shows or hides a matching status.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.deviceactions.events.DeviceButton;
import com.torlelin.image.deviceactions.events.KeyDispatcher;
import com.torlelin.image.multiplier.RollManager;

import com.torlelin.device.AbstractDevice;

import imagestudio.ImageStudioApp;
import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;
import imagestudio.panels.DeviceWindow;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Device window for a Windows Phone device with back, home, refresh and spy controls.
 */
public class WPScreenDialog extends DeviceWindow {
	/**
	 * Each setupListeners call creates and starts a new RefreshThread and replaces the held
	 * reference.
	 */
	AtomicReference<Thread> landscapeEnablerThread = new AtomicReference<>();
	static Logger log = Logger.getLogger(WPScreenDialog.class);
	JButton backButton = null;
	JButton homeButton = null;
	WindowsPhoneDevice device;
	Dimension preferredSize = null;

	/**
	 * initialize must precede setupListeners, which attaches listeners to the buttons initialize
	 * creates.
	 */
	public WPScreenDialog(AbstractDevice pDevice) {
		super(pDevice, DeviceState.WINDOWS_PHONE);
		// The device must be a WindowsPhoneDevice, or this cast throws ClassCastException before
		// any UI is built.
		registerDevice((WindowsPhoneDevice) pDevice);
		initialize();
		buildPanels();
		setupListeners();
	}

	public final void registerDevice(WindowsPhoneDevice pDevice) {
		device = pDevice;
		// Screen images from the reader reach this dialog through this listener.
		pDevice.getScreenReader().addListener("WPScreenListener", new ScreenImageUpdater(this));
	}

	@Override
	public final void initialize() {
		super.initialize();
		// The buttons are built with getDevice() from the base class, not with the device field
		// set in registerDevice.
		backButton = new DeviceButton(getDevice(), HardwareKey.Back);
		backButton.setFocusable(false);
		backButton.setIcon(IconLoader.getIcon("/imagestudio/resources/ico_back"));
		backButton.setToolTipText("Back");
		homeButton = new DeviceButton(getDevice(), HardwareKey.Home);
		homeButton.setFocusable(false);
		homeButton.setIcon(IconLoader.getIcon("/imagestudio/resources/ico_home"));
		homeButton.setToolTipText("Home");
	}

	@Override
	protected final void setupListeners() {
		super.setupListeners();
		addWindowListener(new DialogWindowListener(this));
		// Each listener gets the same code twice: back 27, home 36 and keyboard 123.
		attachClickAction(backButton, 27, 27);
		attachClickAction(homeButton, 36, 36);
		spyToggle.addActionListener(createActionListener());
		attachClickAction(keyboardButton, 123, 123);
		keyboardButton.addMouseListener(createMouseListener());
		keyHandler.register(getDevice());
		// The dispatcher is added to the global focus manager, so it sees key events for the whole
		// application, not only this window.
		KeyboardFocusManager.getCurrentKeyboardFocusManager()
				.addKeyEventDispatcher(new KeyDispatcher(getDevice(), this));
		landscapeEnablerThread.set(new RefreshThread(this, "jbKbLandscapeEnabler"));
		// Daemon so the refresh thread does not keep the JVM running.
		landscapeEnablerThread.get().setDaemon(true);
		landscapeEnablerThread.get().start();
		refreshButton.addMouseListener(new HoverRefreshListener(this));
	}

	protected final ActionListener createActionListener() {
		return new SpyToggleListener(this);
	}

	protected final MouseAdapter createMouseListener() {
		return new CloseKeyboardClickListener(this);
	}

	/**
	 * The add order sets the button order from left to right; backButton and homeButton must
	 * already exist from initialize, since JToolBar.add throws NullPointerException on null.
	 */
	protected final JComponent createToolbar() {
		toolBar.setFloatable(false);
		toolBar.add(backButton);
		toolBar.add(homeButton);
		toolBar.add(refreshButton);
		toolBar.add(keyboardButton);
		toolBar.addSeparator();
		// Shown only when the licence allows the object spy and either extra tools are off or spy
		// or roll licensing allows it.
		boolean showSpyButton = !LicenseManager3.getInstance().isObjectSpyDisabled() && (!ImageStudioApp.extraToolsEnabled || ImageStudioApp.spyAllowed || RollManager.isLicensed());
		if (showSpyButton) {
			toolBar.add(spyToggle);
		}
		if (ImageStudioApp.extraToolsEnabled) {
			toolBar.add(extraButton);
		}

		toolBar.add(menuButton);
		toolBar.addSeparator();
		contentPane.add(screenPanel);
		contentPane.add(statusPanel);
		contentPane.add(footerPanel);
		refreshToolbar();
		return toolBar;
	}

	private void attachClickAction(JButton pButton, int pScanSC, int pSC) {
		pButton.addActionListener(new NavigationButtonListener(this, pScanSC, pSC));
	}

	/**
	 * The device name is the window title.
	 */
	public final String getDeviceName() {
		return getTitle();
	}

	/**
	 * Arguments are parsed before the demo dialog is queued on the Swing event thread.
	 */
	public static void main(String[] parameters) {
		parseArguments(parameters);
		SwingUtilities.invokeLater(new DemoDialogLauncher());
	}

	/**
	 * The status text is shown only when switchToNonInstrumented returns true, hidden otherwise;
	 * non Windows Phone devices are left untouched.
	 */
	static void refreshScreen(WPScreenDialog pDialog, boolean pNonInstrumented) {
		// A true result adds the status and returns early, so the removal below runs only on
		// false.
		if (pDialog.getDevice() instanceof WindowsPhoneDevice) {
			if (((WindowsPhoneDevice) pDialog.getDevice()).switchToNonInstrumented(pNonInstrumented)) {
				pDialog.statusBar.addStatus("In non-instrumented mode");
				return;
			}
			pDialog.statusBar.removeStatus("In non-instrumented mode");
		}
	}

}
