/*
 * Screen panel variant that lays out the hardkey toolbar. Home, menu, back, orientation, the
 * hierarchy button and always-on-top go on the toolbar, separated into groups. Keyboard, recent
 * apps, network, unlock, monitor, logs and scale are collected into moreButtons before addButtons
 * runs.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import javax.swing.JComponent;

public class HardkeysToolbarPanel extends AndroidScreenPanel {
	private static final long serialVersionUID = -6510765103588112286L;

	public HardkeysToolbarPanel(com.torlelin.device.AbstractDevice abstractdevice) {
		super(abstractdevice);
	}

	@Override
	protected JComponent buildToolbarLayout() {
		jtbHardkeys.setFloatable(false);
		jtbHardkeys.add(jbKbHome);
		jtbHardkeys.add(jbKbMenu);
		jtbHardkeys.add(jbKbBack);
		jtbHardkeys.addSeparator();
		jtbHardkeys.add(jbKbOrientation);
		// The hierarchy button is left off when the license manager reports a restricted license.
		if (!com.torlelin.licenseutil.LicenseManager4.getInstance().isRestricted())
			jtbHardkeys.add(jbKbHierarcy);
		jtbHardkeys.addSeparator();
		jtbHardkeys.add(jtbAlwaysOnTop);
		moreButtons.add(jbKbKeyboard);
		moreButtons.add(jbkbRecentApps);
		moreButtons.add(networkCondition);
		moreButtons.add(jbkbUnlock);
		moreButtons.add(jbkbMonitor);
		moreButtons.add(jbKbLog);
		moreButtons.add(jbKbLogView);
		moreButtons.add(jtbScale);
		// Called only after every moreButtons entry has been added.
		addButtons();
		return jtbHardkeys;
	}
}
