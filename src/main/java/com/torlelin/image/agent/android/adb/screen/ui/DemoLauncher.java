/*
 * Opens a standalone screen window for a fixed demo Android device. It creates the device
 * controller, builds an AndroidScreenDialog on it and links the device back to that dialog. The
 * window is then shown centred at 480 by 640. The default close action is disabled, so closing
 * goes through ExitOnCloseListener.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.AndroidDeviceController;
import com.torlelin.device.DeviceType;

import com.torlelin.device.DeviceInfoImpl;

import java.awt.Dimension;

import javax.swing.WindowConstants;

final class DemoLauncher implements Runnable {

	@Override
	public final void run() {
		try {
			AbstractDevice abstractDevice = AndroidDeviceController.createForBean(new DeviceInfoImpl("Umi", "123176351782", DeviceType.ANDROID));
			final AndroidScreenDialog dialog = new AndroidScreenDialog(abstractDevice);
			abstractDevice.setWindow(dialog);
			dialog.setTitle("DEMO - adb:Umi");
			dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
			dialog.addWindowListener(new ExitOnCloseListener(this, dialog));
			dialog.setPreferredSize(new Dimension(480, 640));
			
			dialog.pack();
			
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

		} catch (Exception e) {
			// Any failure while creating the device or the dialog is only printed, and no window
			// appears.
			e.printStackTrace();
		}
	}
}
