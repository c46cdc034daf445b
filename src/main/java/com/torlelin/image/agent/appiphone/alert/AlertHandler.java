/*
 * Holds the alert handling action as a one-step state: it starts at NONE, moves to DISMISS, ACCEPT
 * or CUSTOM only while the current action is NONE, and can always return to NONE. Any other
 * change, including null, throws IllegalStateException.
 */
package com.torlelin.image.agent.appiphone.alert;

import com.torlelin.device.LocationSource;

public class AlertHandler implements LocationSource {

	private AlertAction handlingAction = AlertAction.NONE;

	public void changeHandlingAction(AlertAction handlingAction) {
		if (canChangeTo(handlingAction)) {
			this.handlingAction = handlingAction;
		} else {
			throw new IllegalStateException(
					"Illegal alert handling action change. Current handling action is: " + this.handlingAction +
							" Trying to change handling action to: " + handlingAction);
		}
	}

	public boolean canChangeTo(AlertAction newAction) {
		if (null == newAction) {
			return false;
		}
		switch (newAction) {
			case DISMISS:
			case ACCEPT:
			case CUSTOM:
				return handlingAction == AlertAction.NONE;
			case NONE:
				return true;
		}
		return false;
	}

}
