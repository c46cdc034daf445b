/*
 * Clears the data of the application named by a package identifier. A null identifier gives false
 * without touching the device; a thrown exception is stored in exception and also gives false. The
 * description is the identifier, through toString.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.Device;

public class ClearAppDataAction extends AppAction  {
	private static final long serialVersionUID = -4121014188997900929L;
	
	public ClearAppDataAction(Device device, String packageName) {
		super(device, packageName);
		type = ActionType.ClearApplicationData;
	}

	@Override
	protected boolean internalExecute() {
		try {
			if(packageName == null) {
				return false;
			}
			
			getDeviceForExecution().applicationClearData(packageName);
		} catch (Exception e) {
			exception = e;
			return false;
		}

		return true;
	}

	@Override
	public String getActionDescription() {
		return this.toString();
	}
}
