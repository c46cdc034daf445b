/*
 * Shows an iPhone device's screen in a window with a main tool bar and a device key bar under the
 * screen. It also wires the window, exit, keyboard and global key dispatch listeners. As a
 * ScreenView it receives frames, resizes the panel and window when the frame size changes, and
 * passes every frame on to the screen panel. The constructor assigns device before initialize and
 * setupListeners run, because both read it.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceInfoCache;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.deviceactions.events.DeviceButton;
import com.torlelin.image.deviceactions.events.KeyDispatcher;
import com.torlelin.image.multiplier.RollManager;

import imagestudio.ImageStudioApp;
import imagestudio.actions.IconLoader;
import imagestudio.app.widget.infra.IconButton;
import imagestudio.model.DeviceState;
import imagestudio.panels.DeviceWindow;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class AppIPhoneScreenDialog extends DeviceWindow implements ScreenView
{
	
	static Logger _log = Logger.getLogger(AppIPhoneScreenDialog.class);
	boolean needsRepack;
	private JButton exitButton;
	IphoneInjector deviceView;
	IPhoneDevice device;	
	/**
	 * Size of the last frame seen. It starts at 0x0, so the first non-empty frame always takes the
	 * resize path.
	 */
	private Dimension screenSize;
	/**
	 * Set by updateScreen on the first frame and not reset in this class.
	 */
	boolean hasScreen;
	/** In scroll mode the screen panel keeps the device's size and the window scrolls it. */
	boolean scroll = false;
	JButton connectButton = new JButton();
	JButton unlockButton;
	JButton restartButton = new JButton();
	JButton optionsButton = new JButton();
	JButton keyboardCloseButton = new JButton();
	JButton homeButton;
	JButton rotateButton = new JButton();
	/** The device's own keys, shown under the screen. */
	JToolBar deviceToolBar = new JToolBar();
	KeyDispatcher keyDispatcher;

	
	public AppIPhoneScreenDialog(AbstractDevice d)
	{
		super(d, DeviceState.APP_IPHONE);
		this.exitButton = new IconButton();
		this.screenSize = new Dimension(0, 0);
		this.hasScreen = false;

		// Must come before initialize, which queries device for the connect button state and the
		// device buttons.
		this.device = (IPhoneDevice)d;
		this.initialize();
		this.buildPanels();
		this.setupListeners();
	}
	
	/**
	 * Makes this window the one of the device; its frames reach the window through the device's
	 * view (IPhoneDevice.getView).
	 */
	public final void registerDevice(IPhoneDevice device) {
		this.device = device;
	}

	public final void setDeviceAndView(IphoneInjector deviceView, IPhoneDevice device) {
		this.device = device;
		this.deviceView = deviceView;
		if(this.deviceView == null) {
			return;
		}
	}
	
	@Override
	public final void initialize()
	{
		super.initialize();
		// Connect is enabled unless the device is a legacy version that also lacks
		// non-instrumented support.
		connectButton.setEnabled(!device.isLegacyVersion() || device.isNonInstrumentedEnabled());
		
		this.exitButton.setFocusable(false);
		this.exitButton.setText(null);
		this.exitButton.setIcon(IconLoader.load("/imagestudio/resources/ExitAction.24"));
		this.exitButton.setToolTipText("Exit application");
		
		// Each DeviceButton is bound to one HardwareKey of this device.
		unlockButton = new DeviceButton(device, HardwareKey.Unlock);
		unlockButton.setFocusable(false);
		unlockButton.setIcon(IconLoader.load("/imagestudio/resources/Unlock"));
		unlockButton.setToolTipText("Unlock the device");
		unlockButton.setPreferredSize(buttonSize);

		homeButton = new DeviceButton(device, HardwareKey.Home);
		homeButton.setFocusable(false);
		homeButton.setIcon(IconLoader.load(HardwareKey.Home.iconPath));
		homeButton.setPreferredSize(buttonSize);
	}

	/**
	 * Puts the device tool bar under the screen panel, above the status and footer panels.
	 */
	private void finishToolBars()
	{
		deviceToolBar.setFloatable(false);
		contentPane.add(screenPanel);
		contentPane.add(deviceToolBar);
		contentPane.add(statusPanel);
		contentPane.add(footerPanel);
		refreshToolbar();
	}

	protected final JComponent createToolbar()
	{
		// Buttons are added in the order they appear on the bar.
		toolBar.setFloatable(false);		
		toolBar.add(connectButton); // connect
		toolBar.addSeparator();

		toolBar.add(refreshButton);//refresh screen
		// The keyboard button is added only when the licence allows the object spy and the build is
		// non-professional, ultimate or roll-licensed.
		boolean isFree = !LicenseManager3.getInstance().isObjectSpyDisabled() && 
				(!ImageStudioApp.IS_PROFESSIONAL || ImageStudioApp.ULTIMATE ||
				RollManager.isLicensed());
		
		// For example, a professional, non-ultimate build without a roll licence gets no keyboard
		// button even when the object spy is allowed.
		if (isFree) toolBar.add(keyboardButton);//keyboard
		if (ImageStudioApp.IS_PROFESSIONAL) toolBar.add(restartButton);//restart
		
		toolBar.addSeparator();
		toolBar.add(optionsButton);
		toolBar.addSeparator();
		toolBar.add(exitButton);
		
		deviceToolBar.add(keyboardCloseButton);
		deviceToolBar.add(homeButton);
		deviceToolBar.add(unlockButton);
		deviceToolBar.add(rotateButton);
		deviceToolBar.add(menuButton);
		
		// Runs after deviceToolBar has its buttons, so the filled bar is what goes into the
		// content pane.
		finishToolBars();
		
		return toolBar;
	}
	
	@Override
	protected final void setupListeners()
	{
		super.setupListeners();
		this.addWindowListener(new ScreenDialogWindowListener(this));
		this.exitButton.addActionListener(new AppCloseListener(this));
		keyboardCloseButton.addMouseListener(createMouseListener());
		keyboardButton.addActionListener(createActionListener());

		// The screen panel listens to this device's events.
		screenPanel.installDeviceListener(device);
		
		keyDispatcher = new KeyDispatcher(device, this); 
		// The dispatcher sees key events before the focused component does, so the device's key
		// handling applies whichever component of the application has focus.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		_log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
		
	}
	protected final MouseAdapter createMouseListener()
	{
		return new com.torlelin.image.agent.appiphone.KeyboardCloseListener(this);
	}
	
	protected final ActionListener createActionListener()
	{
		return new com.torlelin.image.agent.appiphone.ObjectSpyActionListener(this);
	}
	
	public final String getDeviceName()
	{
		return device.getDeviceInfo().toString();
	}
	
	@Override
	public final void updateScreen(final Dimension dim, final BufferedImage screen, boolean force)
	{
		this.hasScreen = true;
		
		// Only a changed frame size resizes. Example: a 1000x2000 frame on a desktop 1080 pixels
		// high gives max 2000 and multiplier 0.8*1080/2000 = 0.432, so actualSize is 432x864.
		if ((dim.width != screenSize.width) || (dim.height != screenSize.height))
		{
			screenPanel.setPreferredSize(dim);
			Dimension desiredSize = Toolkit.getDefaultToolkit().getScreenSize();
			double max = Math.max(dim.width, dim.height);
			double multiplier = .8 * desiredSize.height/max;
			
			Dimension actualSize = new Dimension();
			actualSize.setSize((int)(1 * dim.getWidth()*multiplier), (int)(1 * dim.getHeight()*multiplier));
			
			// With the numbers above, scroll mode keeps the panel at 1000x2000 with zoom 1.0 and
			// makes only the window 432x864. Fit mode instead zooms the image by 0.432 into a
			// 432x864 panel.
			if (scroll)
			{
				screenPanel.fitZoom = 1.0;
				screenPanel.setPreferredSize(dim);
				this.setPreferredSize(actualSize);
			}
			else
			{
				screenPanel.fitZoom = multiplier;
				screenPanel.setPreferredSize(actualSize);
			}
			toolBar.validate();
			// the window was laid out before this size; it takes it only once the panel's layout is invalidated
			screenPanel.invalidate();
			pack();
			// Stored after the resize, so later frames of the same size skip this block.
			screenSize.setSize(dim.width, dim.height);
			// The cache takes the size as text, such as "1000x2000".
			DeviceInfoCache.getInstance().getDeviceInfo(device).setScreenSize(dim.width+ "x" + dim.height);
		}
		// Every frame reaches the panel whether or not it was resized; force is passed through
		// unchanged.
		screenPanel.updateImage(dim, screen, force);
	}
	
	@Override
	public final void setHighlight(boolean isHighlight)
	{
		if (screenPanel != null) 
		{
			// Highlight only switches the panel's convertImage flag, and the repaint shows the
			// change at once.
			screenPanel.convertImage = isHighlight;
			screenPanel.repaint();
		}
	}
	
	
	@Override
	public final void setShowOverlay(boolean isShowOverlay)
	{
		if (screenPanel != null) 
		{
			// The overlay flag becomes the panel's connected state.
			screenPanel.setConnected(isShowOverlay);
			screenPanel.repaint();
		}
	}
	
	public static void main(String[] args)
	{
		// Arguments are parsed before the demo launcher is queued on the event dispatch thread.
		parseArguments(args);
		SwingUtilities.invokeLater(new DemoLauncher());
	}
	
	

}
