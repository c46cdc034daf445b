/*
 * Runs a background thread that, about every 20 ms, checks three action stacks held by the tracker
 * and asks the tracker to expire a stack once its last action counts as finished and old enough.
 * checkInputTimeout handles the ButtonAction stack, checkTouchTimeout handles the KeyEventAction
 * stack and checkActionTimeout handles the MouseAction stack. All three checks run while holding
 * the tracker's monitor. Each check compares the last event's timestamp with the per-class timeout
 * stored in the tracker.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.image.deviceactions.action.ButtonAction;
import com.torlelin.image.deviceactions.action.ButtonUpAction;
import com.torlelin.image.deviceactions.action.KeyEventAction;
import com.torlelin.image.deviceactions.action.MaskUpAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.MouseUpAction;
import com.torlelin.image.deviceactions.action.PinchGestureAction;

import java.util.ArrayList;

class ActionTimeoutWatcher extends Thread {
	final ActionTracker tracker;

	ActionTimeoutWatcher(ActionTracker tracker, String name) {
		super(name);
		this.tracker = tracker;
	}

	// Periodically expires the tracked action stacks whose last action is too old.
	@Override
	public void run() {
		while (true) {
			try {
				sleep(20L);
				// Holding the tracker's monitor across all three checks makes them one step
				// relative to any other code that locks the tracker. An exception, including an
				// interrupt during sleep, is swallowed and the loop simply polls again.
				synchronized (tracker) {
					checkInputTimeout();
					checkTouchTimeout();
					checkActionTimeout();
				}
			} catch (Exception e) {
			}
		}
	}

	private void checkInputTimeout() {
		ArrayList actionStack = (ArrayList) this.tracker.actionStacks.get(ButtonAction.class);
		// An empty stack has no last action, and get(size - 1) would throw, so it returns here.
		if (actionStack.size() < 1) {
			return;
		}

		ButtonAction lastAction = (ButtonAction) actionStack.get(actionStack.size() - 1);
		long curTime = System.currentTimeMillis();

		// A button that is still held, meaning the last action is not a ButtonUpAction, never
		// expires here. With a 500 ms timeout and an up event at t=1000, the stack expires on the
		// first poll after t=1500.
		if (lastAction instanceof ButtonUpAction && curTime - lastAction.getEvent().getWhen() > this.tracker.timeouts.get(ButtonAction.class).intValue()) {
			this.tracker.expire(ButtonAction.class);
		}
	}

	private void checkTouchTimeout() {
		ArrayList actionStack = (ArrayList) this.tracker.actionStacks.get(KeyEventAction.class);
		if (actionStack.size() < 1) {
			return;
		}

		KeyEventAction lastAction = (KeyEventAction) actionStack.get(actionStack.size() - 1);
		long curTime = System.currentTimeMillis();
		// Unlike the button and mouse checks, any last key action expires once it is older than
		// the timeout, whatever its kind.
		if (curTime - lastAction.getEvent().getWhen() > this.tracker.timeouts.get(KeyEventAction.class).intValue()) {
			this.tracker.expire(KeyEventAction.class);
		}
	}

	private void checkActionTimeout() {
		ArrayList actionStack = (ArrayList) this.tracker.actionStacks.get(MouseAction.class);
		if (actionStack.size() < 1) {
			return;
		}

		MouseAction lastAction = (MouseAction) actionStack.get(actionStack.size() - 1);
		long curTime = System.currentTimeMillis();

		// The branches are tried in order. A mouse-up waits for the mouse timeout, a mask-up
		// expires on the next poll without any wait, and a pinch waits for the pinch timeout. Each
		// of them expires the whole MouseAction stack.
		if ((lastAction instanceof MouseUpAction) && (curTime - lastAction.getEvent().getWhen() > this.tracker.timeouts.get(MouseAction.class).intValue())) {
			this.tracker.expire(MouseAction.class);
		} else if ((lastAction instanceof MaskUpAction)) {
			this.tracker.expire(MouseAction.class);
		} else if ((lastAction instanceof PinchGestureAction) && (curTime - lastAction.getEvent().getWhen() > this.tracker.timeouts.get(PinchGestureAction.class).intValue())) {
			this.tracker.expire(MouseAction.class);
		}
	}
}
