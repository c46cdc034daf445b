/*
 * Device window for an iOS device that builds its toolbar from the device's version, emulator flag
 * and license, wires listeners, and draws incoming screen frames. Frames arrive through
 * handleNewScreenData and are drawn on the event thread, and the window is resized only when the
 * frame size changes. Connection and focus changes are passed on to the screen view jp. The
 * object-spy toggle is handled by HierarchyToggleListener and the close adapters, which share this
 * panel's device, dialog and buttons.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.IosDeviceController;
import com.torlelin.device.Device;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.deviceactions.events.KeyDispatcher;
import com.torlelin.licenseutil.LicenseManager4;
import com.torlelin.device.mirror.ConnectionListener;
import com.torlelin.device.mirror.DeviceScreen;
import com.torlelin.device.mirror.ScreenDataListener;

import imagestudio.actions.IconLoader;
import imagestudio.app.widget.infra.ToolbarButton;
import imagestudio.panels.BaseDeviceFrame;
import imagestudio.panels.buttons.DeviceKeyButton;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class IPhoneScreenPanel extends BaseDeviceFrame implements ConnectionListener, ScreenDataListener, DeviceInjectable {

	@Override
	public void setInjector(Object injector, Object device) {
		// The injector argument is ignored. The device must be an IosDeviceController, otherwise the
		// cast throws ClassCastException.
		this.device = (IosDeviceController) device;
	}

	/**
	 * True once any frame has been handled; nothing here sets it back to false.
	 */
	public boolean isDialogRunning() {
		return dialogRunning;
	}

	private static Logger _log = Logger.getLogger(IPhoneScreenPanel.class);
	private JButton exitApplicationButton = new ToolbarButton();
	IosDeviceController device;
	/**
	 * Starts at 0x0 so the first frame always takes the resize path.
	 */
	private Dimension oldImageDimension = new Dimension(0, 0);
	private boolean dialogRunning = false;

	public IPhoneScreenPanel(AbstractDevice device) {
		super(device, com.torlelin.imagestudio.model.Platform.IPHONE);

		// Assigned before initialize, which reads the device for the Home button and the Unlock
		// key button.
		this.device = (IosDeviceController) device;
		initialize();
		registerScreenListener();
		buildLayout();
		initEventHandling();
	}

	@Override
	public void initialize() {
		super.initialize();
		// Home is enabled for a version of 6.0 or less, or when the device reports home-key
		// support.
		this.jbKbHome.setEnabled(device.getDeviceInfo().getAndroidVersion() <= 6.0 || device.isHomeKeySupported());

		this.exitApplicationButton.setFocusable(false);
		this.exitApplicationButton.setText(null);
		this.exitApplicationButton.setIcon(IconLoader.load("/imagestudio/resources/ExitAction.24"));
		this.exitApplicationButton.setToolTipText("Exit application");

		this.jbkbUnlock = new DeviceKeyButton(this.device,DeviceKey.Unlock);
		this.jbkbUnlock.setFocusable(false);
		this.jbkbUnlock.setIcon(IconLoader.load("/imagestudio/resources/Unlock"));
		this.jbkbUnlock.setToolTipText("Unlock the device");
		this.jbkbUnlock.setPreferredSize(DEFAULT_BUTTON_SIZE);
	}

	protected JComponent buildToolbarLayout() {
		jtbHardkeys.setFloatable(false);
		jtbHardkeys.add(jbKbHome);
		jtbHardkeys.addSeparator();
		jtbHardkeys.add(jbKbOrientation);
		// The object-spy toggle is added only when the license allows it.
		boolean isObjectSpy = !LicenseManager4.getInstance().isObjectSpyDisabled();
		if(isObjectSpy){
			jtbHardkeys.add(jbKbHierarcy);
		}
		jtbHardkeys.addSeparator();
		jtbHardkeys.add(this.jtbAlwaysOnTop);
		
		moreButtons.add(jbKbKeyboard);
		// Recent Apps needs a real device below 10.3; Monitor needs a real device from 9 up to
		// below 12, and force touch needs a real device from 9 with device support.
		if (!device.isEmulator()){
			if(device.getDeviceInfo().getAndroidVersion() < 10.3) {
				moreButtons.add(jbkbRecentApps);
			}
			moreButtons.add(networkCondition);
		}
		moreButtons.add(jbkbUnlock);
		
		if (!device.isEmulator() && device.getDeviceInfo().getAndroidVersion() >= 9) {
			if(device.getDeviceInfo().getAndroidVersion() < 12){
				moreButtons.add(jbkbMonitor);
			}
			if(device.forceTouchSupported) {
				this.jbkbForceTouch.setEnabled(true);
				forceTouchSetActionListener();
				moreButtons.add(jbkbForceTouch);
			}
		}
		if(!device.isEmulator()){
			moreButtons.add(jbKbLog);
		}
		moreButtons.add(jbKbLogView);
		moreButtons.add(jtbScale);
		addButtons();
		return jtbHardkeys;
	}
	
	private void forceTouchSetActionListener() {
		jbkbForceTouch.addActionListener(new ForceTouchListener(this));
	}

	@Override
	protected void initEventHandling() {
		super.initEventHandling();
		addWindowListener(new DialogCloseAdapter(this));
		exitApplicationButton.addActionListener(e -> device.applicationClose(null));
		jbKbHierarcy.addActionListener(newHierarchyListener());
		jp.resetMouseAdapter(device);
		// The dispatcher is registered on the global keyboard focus manager, so it receives key
		// events for the whole application, not just this window.
		keyDispatcher = new KeyDispatcher(device, this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(keyDispatcher);
		_log.debug("DeviceActionKeyEventDispatcher registered for " + device.getDeviceInfo().getName());
	}

	protected MouseAdapter newKeyboardListener() {
		return null;
	}

	protected ActionListener newHierarchyListener() {
		return new HierarchyToggleListener(this);
	}

	public String getDeviceName() {
		return device.getDeviceInfo().toString();
	}

	@Override
	public void handleNewScreenData(DeviceScreen deviceScreen) {
		this.currentScreenData = deviceScreen;
		// The lambda reads the field when it runs, so if several frames arrive first it draws the
		// newest one, possibly more than once.
		SwingUtilities.invokeLater(() -> runHandleScreen(this.currentScreenData));
	}

	private void runHandleScreen(final DeviceScreen imagePack) {
		Dimension screenSize = new Dimension(imagePack.getWidth(), imagePack.getHeight());
		BufferedImage image = imagePack.image;
		boolean landscape = screenSize.width > screenSize.height;
		dialogRunning = true;
		// Layout work runs only when the frame size differs from the last one.
		if (!((screenSize.width == oldImageDimension.width) && (screenSize.height == oldImageDimension.height))) {
			if (jp != null) jp.setPreferredSize(screenSize);
			Dimension desktopDimension = Toolkit.getDefaultToolkit().getScreenSize();
			// Scales the longer side to 80% of the desktop height; for example, desktop height
			// 1000 and an 800x1600 frame give ratio 0.5 and a panel size of 400x800.
			double ratio = desktopDimension.height*0.8 / Math.max(screenSize.width, screenSize.height);
			Dimension panelDimension = new Dimension((int)(ratio * screenSize.getWidth()), (int)(ratio * screenSize.getHeight()));
			if (jp != null) {
				// In scroll mode the view keeps the full frame size and only the window gets the
				// scaled size; otherwise the view itself is scaled.
				if(scroll){
					jp.setTargetRate(1);
					jp.setPreferredSize(screenSize);
					setPreferredSize(panelDimension);
				}else{
					jp.setTargetRate(ratio);
					jp.setPreferredSize(panelDimension);
				}
			}
			jtbHardkeys.revalidate();
			pack();
			oldImageDimension.setSize(screenSize.width, screenSize.height);
			// Stored as text such as "800x1600".
			device.getDeviceInfo().setScreenSize(screenSize.width + "x" + screenSize.height);
		}
		if (jp != null) jp.handleNewImage(screenSize, image, landscape);
	}

	@Override
	public void handleFocusChange(boolean oofFocus) {
		if (jp != null) {
			jp.setOutOfFocus(oofFocus);
			jp.repaint();
		}
	}

	@Override
	public void onConnectionChange(Device device, boolean connect) {
		if (jp != null) {
			jp.setConnect(connect);
			jp.repaint();
		}
	}
}
