/*
 * Exposes a single operation for setting an application security mode.
 */
package com.torlelin.device;

public abstract interface SecurityModeController
{
	public abstract void setSecurityMode(String mode);
}
