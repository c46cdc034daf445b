/*
 * Opens a demo screen window for a fixed iOS device description. It builds the device over USB and
 * attaches the dialog to it as its window. The dialog is shown at 480x640 in the middle of the
 * screen, and closing it is left to DialogCloseListener.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.Dimension;

import javax.swing.WindowConstants;

final class DemoLauncher implements Runnable {

	@Override
	public final void run() {
		try {

			// launch device
			DeviceInfoImpl device = new DeviceInfoImpl("iPhone 3", "123176351782", DeviceType.IOS);
			device.setHost("usb");
			final AbstractDevice d = new IPhoneDevice(device);
			AppIPhoneScreenDialog f = new AppIPhoneScreenDialog(d);
			// The device gets a reference to its dialog before the dialog is shown.
			d.setWindow(f);
			f.setTitle("DEMO - iPhone 3");
			// The default close is turned off, so the listener's dispose-and-exit handles closing
			// instead.
			f
					.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			f.addWindowListener(new DialogCloseListener(this,f));

			f.setPreferredSize(new Dimension(480, 640));
			f.pack();
			f.setLocationRelativeTo(null);
			f.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
