/*
 * A coordinate-independent pause of waitTime milliseconds for one finger, fixed to the WAIT touch
 * type; the iOS builder reads getWaitTime when it meets WAIT.
 */
package com.torlelin.image.agent.commands.multitouch.gesture.event;

import com.torlelin.image.agent.commands.multitouch.gesture.TouchType;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.EventVisitor;

public class WaitEvent extends IndependentEvent {
	/**
	 * No range check here; TouchPath.addWait rejects a negative value.
	 */
	private final int waitTime;
	
	public WaitEvent(int fingerId, int waitTime) {
		super(fingerId, TouchType.WAIT);
		this.waitTime = waitTime;
	}

	public int getWaitTime() {
		return waitTime;
	}

	@Override
	public <T> T accept(EventVisitor<T> visitor) {
		return visitor.visitEvent(this);
	}

	@Override
	public String toString() {
		return super.toString() + " - wait  for " + waitTime + "ms";
	}
}
