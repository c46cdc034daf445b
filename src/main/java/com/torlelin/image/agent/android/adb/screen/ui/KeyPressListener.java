/*
 * Handles a hardware-key button. It records the key code with the dialog's recorder, then sends
 * the key string through the injector control. When the MANUAL_REPORT license feature is present,
 * it also captures the screen before sending and passes that image, with a step name, to the
 * manual report manager. Recording happens before the read-only check, so in read-only mode a
 * press is recorded but not sent.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.torlelin.License.LicenseManager;
import com.torlelin.image.Snapshot;
import com.torlelin.image.report.ManualReportManager;

import imagestudio.ImageStudioApp;
import imagestudio.LicenseFeature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

public final class KeyPressListener implements ActionListener {
    private String key;
    private int keyCode;
	private AndroidScreenDialog dialog;

    public KeyPressListener(AndroidScreenDialog dialog, String key, int keyCode, String name) {
    	this.dialog = dialog;
        this.key = key;
        this.keyCode = keyCode;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {

    	// Without an injector control, the press is neither recorded nor sent.
    	if (dialog.injectorControl == null) {
    		return;
    	}
		if (dialog.getRecorder() != null){
			dialog.getRecorder().onKeyEvent(keyCode, null);
		}
    	
    	if (ImageStudioApp.readOnlyMode) {
    		return;
    	}
    	
    	// Screen before the key press, for the manual report
    	BufferedImage screenp = null;
		// The screen is captured before sendText, so the report image shows the state before the
		// key took effect.
		if (LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.MANUAL_REPORT)) {
			Snapshot screen = Snapshot.of(dialog.device.getScreen(false));
        	screenp = screen.image;
		}

    	dialog.injectorControl.sendText(key, 0, 0, false);
		
		if (LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.MANUAL_REPORT)) {
        	// send command to the server for the manual report
        	String screenshotName = null;
        	// Only these five key codes get a screenshot name; any other code is reported with a
        	// null name.
        	if (keyCode == 27) {
        		screenshotName = "Back";
        	} else if (keyCode == 36) {
        		screenshotName = "Home";
        	}
        	else if ( keyCode == 123) {
        		screenshotName = "CloseKeyboard";
        	}   else if ( keyCode == 113) {
        		screenshotName = "Menu";
        	}   else if ( keyCode == 116) {
        		screenshotName = "Search";
        	}   
        	// The report entry uses the image captured before the key was sent, or null when
        	// capture was skipped.
        	ManualReportManager.getInstance().addCommand(dialog.device, screenshotName, screenp);
        }
	}
    

}
