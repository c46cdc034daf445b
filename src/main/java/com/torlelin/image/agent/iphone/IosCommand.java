/*
 * Gives each command sent to the iOS device the code that opens its frame header.
 */
package com.torlelin.image.agent.iphone;

enum IosCommand {
	Disconnect(0), 
	SetSendRate(1), 
	HomeDown(2), 
	HomeUp(3), 
	LockDown(4), 
	LockUp(5), 
	TouchBegin(6), 
	TouchMove(7),
	TouchEnd(8), 
	ScreenUpdate(1),
	KeySend(9),
	Launch(10),
	Kill(11),
	Oriantation(12),
	ShowNotificationCenter(15),
	HideNotificationCenter(16);
	IosCommand(int value) {
		this.value = value;
	}

	int value;

}
