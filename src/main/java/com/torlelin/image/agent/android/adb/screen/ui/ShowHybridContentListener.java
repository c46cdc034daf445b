/*
 * Reads the device's current page source, rewrites parts of it, saves it to a temporary .html file
 * and opens that file with the desktop's default handler; any failure is logged, not thrown.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import imagestudio.Messages;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;

/**
 * Show current screen source code for hybrid apps in the device
 * 
 */
final class ShowHybridContentListener implements ActionListener {
	
	/**
	 * Access to the device, childs and control
	 */
	private ScreenImagePanel panel;
	
	ShowHybridContentListener(ScreenImagePanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String htmlSource = panel.device.readElement("", 0, 2000L);
		try {
			// Turns the custom script type back into text/javascript and strips the comment
			// markers around the CSS, so a browser runs the scripts and applies the styles.
			String html = htmlSource.replaceAll("text/experitest", "text/javascript");
			html = html.replaceAll("/\\* COMMENTED OUT CSS START", "");
			html = html.replaceAll("COMMENTED OUT CSS END \\*/", "");

			File temp = File.createTempFile("mobile", ".html");
			// The file is removed when the JVM exits.
			temp.deleteOnExit();
			FileWriter writer = new FileWriter(temp);
			writer.write(html);
			writer.close();

			Messages.refresh();
			Desktop.getDesktop().open(temp);

		} catch (Exception e1) {
			ScreenImagePanel._log.error("Could not show hybrid app content in browser", e1);
		}
	}
}
