/*
 * Screen panel variant whose toolbar is fixed in place and holds Home, Back, the hierarchy button
 * and the always-on-top toggle. Network condition, unlock, log and scale go into the moreButtons
 * group.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.device.AbstractDevice;
import com.torlelin.licenseutil.LicenseManager4;

import javax.swing.JComponent;

public class HardkeysToolbar extends AndroidScreenPanel {
    private static final long serialVersionUID = 7118228223636449793L;

    public HardkeysToolbar(AbstractDevice deviceStub) {
        super(deviceStub);
    }

    @Override
    protected JComponent buildToolbarLayout() {
        this.jtbHardkeys.setFloatable(false);
        this.jtbHardkeys.add(this.jbKbHome);
        this.jtbHardkeys.add(this.jbKbBack);
        this.jtbHardkeys.addSeparator();
        // The hierarchy button is left out when the license manager reports a restricted license.
        boolean isUi2 = LicenseManager4.getInstance()
           .isRestricted();
        if (!isUi2) {
            this.jtbHardkeys.add(this.jbKbHierarcy);
        }
        this.jtbHardkeys.addSeparator();
        this.jtbHardkeys.add(this.jtbAlwaysOnTop);

        this.moreButtons.add(networkCondition);
        this.moreButtons.add(this.jbkbUnlock);
        this.moreButtons.add(this.jbKbLog);
        this.moreButtons.add(this.jtbScale);

        addButtons();

        return this.jtbHardkeys;
    }
}
