/*
 * A port-bound Service that represents another service for one simulator connection. It matches
 * only the exact service it replaces, and its name includes the owner's serial.
 */
package com.torlelin.ios.simulator;

import com.torlelin.device.ios.usbmux.NamedService;
import com.torlelin.device.ios.usbmux.Service;

final class SubstitutedBridgeType extends Service {
	private final NamedService substitutedType;
	final SimulatorBridgeConnection owner;
	
	SubstitutedBridgeType(SimulatorBridgeConnection owner, int port, NamedService substitutedType) {
		super(port);
		this.owner = owner;
		this.substitutedType = substitutedType;
	}
	
	@Override
	public String name() {
		return substitutedType.name() + "'s substitution in simulator udid=" + owner.serialNumber;
	}
	
	@Override
	public boolean matches(NamedService type) {
		return substitutedType == type;
	}
	
}
