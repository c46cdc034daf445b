/*
 * Sends a prepared reply to a fingerprint prompt in the app that currently has focus on an Android
 * device, over adb shell. execute rejects Android versions below 6 and finds the focused app's
 * package. It then checks through dumpsys package that the app declares the action named by that
 * package plus '.fpip.ir'. Finally it broadcasts the stored response, message and delay to that
 * action.
 */
package com.torlelin.device.android;

import com.torlelin.device.AppInfo;
import com.torlelin.device.android.adbUtils.ADBCommand;
import com.torlelin.image.agent.InternalException;

public class FingerprintResponder {
	private final ShellService shellService;
	private final String response, message;
	private final long delay;

	private final double androidVersion;
	
	public FingerprintResponder(ShellService shellService, String response, String message, long delay, double androidVersion) {
		this.shellService = shellService;
		this.response = response;
		this.message = message;
		this.delay = delay;
		this.androidVersion = androidVersion;
	}
	
	public void execute() {
		if(androidVersion < 6) {
			 throw new InternalException(null, "Fingerprint authentication is supported only for Android devices " +
					 "version 6.0 or higher", "USER_INPUT_ERROR");
		}
		AppInfo packageInfo = AndroidDeviceUtils.getFocusedApp(shellService); 
		
		String packageName = packageInfo.getPackageName();
		String reader = packageName + ".fpip.ir";

		// Passed as extra arguments so the package dump is piped through grep for the action name.
		String[] findFpip = {"|","grep", reader};

		try{
			String res = shellService.adbShell(10000L, ADBCommand.Shell.Dumpsys.PACKAGE, findFpip);
			// An empty grep result means the app lacks the action; this exception is caught below
			// and rewrapped as a DEVICE_INTERACTION error with it as the cause.
			if (res == null || res.isEmpty()) {
				String errMessage =  "The application does not support mock fingerprint authentication";
				throw new InternalException(null, errMessage, "USER_INPUT_ERROR");
		        
			}
			// All three values go as string extras; a delay of 2000 is sent as the text "2000".
			String[] sendFpipCmd = {"-a", reader,"--es", "response",this.response,"--es", "msg",this.message,"--es","delay",String.valueOf(this.delay)};
			shellService.adbShell(5000L,ADBCommand.Shell.AM.BROADCAST,sendFpipCmd);
		} catch (Exception e) {
			throw new InternalException(e, "Failed to set authentication request reply", "DEVICE_INTERACTION");
		}
	}
}
