/*
 * Maps each protocol command to its integer code, kept in value. Codes are not all distinct:
 * ScreenUpdate shares 1 with SetCaptureMode, and 13 is skipped.
 */
package com.torlelin.image.agent.appiphone;

public enum ProtocolCommand {
	Disconnect(0), 
	SetCaptureMode(1), 
	HomeDown(2), 
	HomeUp(3), 
	LockDown(4), 
	LockUp(5), 
	TouchBegin(6), 
	TouchMove(7), 
	TouchEnd(8),
	ScreenUpdate(1),
	KeySend(9),
	KeyPress(10),
	LongClick(11),
	GetVersion(12),
	GetDump(14),
	ChangeOrientation(15),
	GetOrientation(16),
	OpenApplication(17),
	CloseApplication(18),
	RequestScreenUpdate(19),
	RequestDeltaUpdate(20),
	RequestMonitorData(21),
	RequestMonitorApplicationState(22),
	HybridClearCache(23),
	SetFrameRate(24), 
	SetQuality(25);
	
	int value;
	
	private ProtocolCommand(int value) {
		this.value = value;
	}
	
}
