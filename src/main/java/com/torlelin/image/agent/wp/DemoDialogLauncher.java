/*
 * Builds a standalone demo screen. It creates a device record with a fixed name and serial on host
 * "usb", wraps it in a Windows Phone device, and links the device and a new screen dialog to each
 * other. It then shows the dialog centred at 480 by 640.
 */
package com.torlelin.image.agent.wp;

import com.torlelin.device.DeviceType;
import com.torlelin.device.AbstractDevice;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.Dimension;

import javax.swing.JFrame;

final class DemoDialogLauncher implements Runnable {

	@Override
	public final void run() {
		try {
			DeviceInfoImpl info = new DeviceInfoImpl("Lumia 930", "123176351782", DeviceType.IOS);
			info.setHost("usb");
			AbstractDevice device = new WindowsPhoneDevice(info);
			WPScreenDialog dialog = new WPScreenDialog(device);
			device.setWindow(dialog);
			dialog.setTitle("DEMO - Lumia 930");
			// The default close action is turned off so that the listener added next handles
			// closing by disposing the dialog and exiting.
			dialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new DemoWindowCloseListener(this, dialog));
			dialog.setPreferredSize(new Dimension(480, 640));
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		}
		catch (Exception e0) {
			e0.printStackTrace();
			return;
		}
	}
}
