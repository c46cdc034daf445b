/*
 * Exposes the hardware key an action is aimed at.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;

public abstract interface UiElementProvider {
	HardwareKey getElement();
}
