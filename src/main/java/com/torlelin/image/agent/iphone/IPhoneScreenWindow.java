/*
 * Swing window that shows one iOS device's mirrored screen with a tool bar of device controls. The
 * constructor builds the tool bar and layout through initialize, then registers a key dispatcher
 * with the global focus manager so key presses reach the device. attach later links a live
 * IosDeviceAgent by registering an IPhoneFrameListener under "screen"; that listener resizes this
 * window and paints each frame. The package's listeners and workers read and write its
 * package-private fields (buttons, connection, device, commandListener, lastSize, sized) directly,
 * so those fields are shared state.
 */
package com.torlelin.image.agent.iphone;

import com.torlelin.device.AbstractDevice;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.deviceactions.events.DeviceButton;
import com.torlelin.image.deviceactions.events.KeyDispatcher;
import com.torlelin.image.multiplier.RollManager;
import com.incors.plaf.alloy.AlloyRootPaneUI;

import imagestudio.BaseDialog;
import imagestudio.ImageStudioApp;
import imagestudio.actions.IconLoader;
import imagestudio.model.DeviceState;
import imagestudio.panels.DeviceWindow;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

@Deprecated
public class IPhoneScreenWindow extends DeviceWindow
{
	/**
	 * Also used by WindowCloseListener.
	 */
	static Logger _log = Logger.getLogger( IPhoneScreenWindow.class );
	/**
	 * Selected by the user and reset by SpyThread and PropertiesDialogCloseListener when the spy
	 * ends or fails.
	 */
	JToggleButton spyButton;
	private JButton logButton;
	private JButton powerButton;
	boolean pending;

	JToolBar toolBar = new JToolBar();

	JButton homeButton,closeKeyboardButton;
	JButton rotateButton;
	/**
	 * Null until attach is called and set back to null when the window closes; PowerButtonListener
	 * ignores clicks while it is null.
	 */
	IosDeviceAgent connection;
	KeyDispatcher keyDispatcher;
	/** With scroll set, the screen panel is shown in a scroll pane. */
	boolean scroll = false;
	/** Told of each command that a tool bar button sends, when set. */
	CommandListener commandListener;

	/**
	 * Cast from the constructor argument, and replaced by attach.
	 */
	IosDevice device;
	/** Whether the device is driven through its native (instrumented) layer. */
	boolean nativeMode;
	Dimension lastSize = new Dimension(0, 0);
	/**
	 * Set by the frame listener on the first frame it receives.
	 */
	boolean sized = false;

	/**
	 * Throws ClassCastException unless the device is an IosDevice.
	 */
	public IPhoneScreenWindow(AbstractDevice device) {
		super(device, DeviceState.CONNECTED);

		this.powerButton = new JButton();

		this.logButton = new JButton();
		this.spyButton = new JToggleButton();

		// Must be set before initialize, because the DeviceButtons created there take this.device.
		this.device = (IosDevice) device;

		this.setUndecorated(false);
		final JRootPane rootPane = this.getRootPane();
		rootPane.setUI(new AlloyRootPaneUI());
		rootPane.setBorder(BaseDialog.windowBorder);
		rootPane.setWindowDecorationStyle(JRootPane.FRAME);

		initialize();
		keyDispatcher = new KeyDispatcher(device, this);

		// The dispatcher is added to the focus manager that is current at construction.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
	}

	public final void attach(IosDeviceAgent connection, IosDevice device)
	{
		this.device = device;
		this.connection = connection;

		// A null connection still updates both fields but registers no frame listener.
		if (connection == null) return;

		connection.putInjector("screen", new IPhoneFrameListener(this, device));
	}

	@Override
	public final void initialize()
	{
		super.initialize();
		int buttonSize = 35;

		Dimension buttonDimension = new Dimension(buttonSize, buttonSize);
		// The home, close-keyboard and rotate buttons are DeviceButtons bound to a hardware key;
		// the log and power buttons use this package's listeners.
		homeButton = new DeviceButton(this.device, HardwareKey.Home);
		homeButton.setFocusable(false);
		homeButton.setIcon(IconLoader.load("/imagestudio/resources/ico_home"));
		homeButton.setPreferredSize(buttonDimension);
		homeButton.setToolTipText("Home");
		homeButton.setEnabled(true);


		closeKeyboardButton = new DeviceButton(this.device, HardwareKey.CloseKeyboard);
		closeKeyboardButton.setFocusable(false);
		closeKeyboardButton.setIcon(IconLoader.load("/imagestudio/resources/ico_close_keyboard"));
		closeKeyboardButton.setPreferredSize(buttonDimension);
		closeKeyboardButton.setToolTipText("Close Keyboard");
		closeKeyboardButton.setEnabled(true);

		logButton.setFocusable(false);
		logButton.setIcon(IconLoader.load("/imagestudio/resources/ico_log"));
		logButton.setToolTipText("Device Log");
		logButton.addActionListener(new LogButtonListener(this));

		powerButton.setFocusable(false);
		powerButton.setIcon(IconLoader.load("/imagestudio/resources/ico_radiobutton"));
		powerButton.setToolTipText("Power");
		powerButton.addActionListener(new PowerButtonListener(this));

		rotateButton = new DeviceButton(this.device,HardwareKey.Landscape);
		rotateButton.setFocusable(false);
		rotateButton.setIcon(IconLoader.load("/imagestudio/resources/ico_rotate"));
		rotateButton.setToolTipText("Toggle Orientation");

		toolBar.setFloatable(false);

		this.setIconImage(IconLoader.load("/imagestudio/resources/AddDeviceAction").getImage());

		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowCloseListener(this));

		setLayout(new BorderLayout());
		add(toolBar, BorderLayout.SOUTH);
		// scroll is read only here, so it takes effect only if set before initialize runs.
		if (scroll) {
			JScrollPane pane = new JScrollPane(screenPanel);
			add(pane, BorderLayout.CENTER);
		} else {
			add(screenPanel, BorderLayout.CENTER);
		}

		pack();
		// The device listener is installed after pack, once the panel is in the layout.
		screenPanel.installDeviceListener(device);

		spyButton.setFocusable(false);
		spyButton.setText(null);
		spyButton.setIcon(IconLoader.load("/imagestudio/resources/ico_spy"));
		spyButton.setToolTipText("Object Spy");
		spyButton.addActionListener(new SpyToggleListener(this));

		this.toolBar.setLayout(new BoxLayout(toolBar, BoxLayout.X_AXIS));
		toolBar.add(homeButton);
		toolBar.add(closeKeyboardButton);
		toolBar.add(powerButton);
		toolBar.add(new JToolBar.Separator());
		toolBar.add (rotateButton);

		// Spy shows only when the licence allows the object spy, and the app is either
		// not in limited mode, or spy is unlocked, or RollManager is licensed.
		final boolean  showSpy = !LicenseManager3.getInstance().isObjectSpyDisabled()
				&& (!ImageStudioApp.limitedMode || ImageStudioApp.spyUnlocked || RollManager.isLicensed());
		if (showSpy)
		{
			toolBar.add(spyButton);
		}
		toolBar.add(logButton);

		// In limited mode the extraButton from the base window is appended.
		if (ImageStudioApp.limitedMode)
		{
			toolBar.add(extraButton);
			toolBar.add(new JToolBar.Separator());
		}

	}

	protected final void refreshScreen()
	{
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	protected final MouseAdapter createMouseAdapter()
	{
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	protected final ActionListener createActionListener()
	{
		throw new UnsupportedOperationException("Unimplemented yet!");
	}

	public final void setDeviceName(String deviceName)
	{
	}

	/**
	 * Reflects whichever device was last set by the constructor or attach.
	 */
	public final String getDeviceName()
	{
		return device.getDeviceInfo().toString();
	}
}
