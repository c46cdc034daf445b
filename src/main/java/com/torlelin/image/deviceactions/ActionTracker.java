package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.image.deviceactions.action.AggregatedPinchAction;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.ButtonAction;
import com.torlelin.image.deviceactions.action.ButtonClickAction;
import com.torlelin.image.deviceactions.action.ButtonDownAction;
import com.torlelin.image.deviceactions.action.ButtonUpAction;
import com.torlelin.image.deviceactions.action.CompositeAction;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.KeyEventAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.MouseClickAction;
import com.torlelin.image.deviceactions.action.MouseDownAction;
import com.torlelin.image.deviceactions.action.MouseDragAction;
import com.torlelin.image.deviceactions.action.MouseMoveAction;
import com.torlelin.image.deviceactions.action.MouseUpAction;
import com.torlelin.image.deviceactions.action.PinchGestureAction;
import com.torlelin.image.deviceactions.action.SendTextAction;
import com.torlelin.image.deviceactions.action.SwipeAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Collects the atomic actions that DeviceActionManager queues into stacks by kind (buttons, keys,
 * mouse) and, when a stack is finished, builds one composite action from it (click, multi-click,
 * swipe, pinch, typed text) and queues that, so listeners see the gesture. A stack is finished
 * when an action of another kind or device arrives, or when ActionTimeoutWatcher finds it idle
 * past its timeout. Remembers the last action of each device.
 */
public enum ActionTracker {
	INSTANCE;

	private static final Logger log = Logger.getLogger(ActionTracker.class);

	/** The pending atomic actions of each kind; every kind always has a list. */
	final Map<Class<? extends AtomicAction>, ArrayList<AtomicAction>> actionStacks = new LinkedHashMap<Class<? extends AtomicAction>, ArrayList<AtomicAction>>();

	/** Idle time in milliseconds after which a finished stack is aggregated. */
	final Map<Class<? extends AtomicAction>, Integer> timeouts = new HashMap<Class<? extends AtomicAction>, Integer>();

	private final Map<Device, DeviceAction> lastActions = Collections.synchronizedMap(new WeakHashMap<Device, DeviceAction>());

	ActionTracker() {
		actionStacks.put(ButtonAction.class, new ArrayList<AtomicAction>());
		actionStacks.put(KeyEventAction.class, new ArrayList<AtomicAction>());
		actionStacks.put(MouseAction.class, new ArrayList<AtomicAction>());
		timeouts.put(ButtonAction.class, 300);
		timeouts.put(KeyEventAction.class, 500);
		timeouts.put(MouseAction.class, 300);
		timeouts.put(PinchGestureAction.class, 300);
		ActionTimeoutWatcher watcher = new ActionTimeoutWatcher(this, "action.tracker");
		watcher.setDaemon(true);
		watcher.start();
	}

	/**
	 * The last action queued for the device, or the composite built from its last gesture; null
	 * when none.
	 */
	public DeviceAction getLastAction(Device device) {
		return lastActions.get(device);
	}

	/**
	 * Adds an atomic action to the stack of its kind. Mouse moves and actions not meant for
	 * aggregation are only remembered as the device's last action.
	 */
	public synchronized void add(AtomicAction action) {
		if (action.getDevice() != null) {
			lastActions.put(action.getDevice(), action);
		}
		if (!action.forAggregation || action instanceof MouseMoveAction) {
			return;
		}
		Class<? extends AtomicAction> kind = null;
		for (Class<? extends AtomicAction> stackKind : actionStacks.keySet()) {
			if (stackKind.isInstance(action)) {
				kind = stackKind;
				break;
			}
		}
		if (kind == null) {
			return;
		}
		// An action of another kind finishes the pending stacks, so gestures never interleave.
		for (Class<? extends AtomicAction> stackKind : actionStacks.keySet()) {
			if (!stackKind.equals(kind)) {
				expire(stackKind);
			}
		}
		ArrayList<AtomicAction> stack = actionStacks.get(kind);
		if (!stack.isEmpty()) {
			AtomicAction first = stack.get(0);
			boolean otherDevice = first.getDevice() != action.getDevice();
			boolean otherGesture = (first instanceof PinchGestureAction) != (action instanceof PinchGestureAction);
			if (otherDevice || otherGesture || hasDragThenUp(stack)) {
				expire(kind);
			}
		}
		action.setFirstInGesture(stack.isEmpty());
		action.setContanningActionList(stack);
		stack.add(action);
	}

	/**
	 * Builds the composite action of the stack of that kind and queues it; the stack is emptied
	 * even when its actions make no known gesture.
	 */
	void expire(Class<? extends AtomicAction> kind) {
		ArrayList<AtomicAction> stack = actionStacks.get(kind);
		if (stack == null || stack.isEmpty()) {
			return;
		}
		ArrayList<AtomicAction> actions = new ArrayList<AtomicAction>(stack);
		stack.clear();
		for (AtomicAction action : actions) {
			action.setContanningActionList(actions);
		}
		CompositeAction composite;
		try {
			composite = build(actions);
		} catch (RuntimeException e) {
			log.error("Aggregated action could not be built", e);
			return;
		}
		if (composite == null) {
			log.debug("Actions make no known gesture: " + actions.size() + " actions starting with " + actions.get(0).getType());
			return;
		}
		if (composite.getDevice() != null) {
			lastActions.put(composite.getDevice(), composite);
		}
		DeviceActionManager.INSTANCE.addNewAction(composite);
	}

	private static CompositeAction build(ArrayList<AtomicAction> actions) {
		AtomicAction first = actions.get(0);
		if (first instanceof KeyEventAction) {
			return new SendTextAction(actions);
		}
		if (first instanceof PinchGestureAction) {
			return new AggregatedPinchAction(actions);
		}
		if (first instanceof ButtonDownAction && alternates(actions, ButtonDownAction.class, ButtonUpAction.class)) {
			return new ButtonClickAction(actions);
		}
		if (first instanceof MouseDownAction) {
			if (alternates(actions, MouseDownAction.class, MouseUpAction.class)) {
				return new MouseClickAction(actions);
			}
			if (actions.size() >= 2 && isSwipe(actions)) {
				return new SwipeAction(actions);
			}
		}
		return null;
	}

	/** down, up, down, up ...: an even count of strictly alternating downs and ups. */
	private static boolean alternates(ArrayList<AtomicAction> actions, Class<?> down, Class<?> up) {
		if (actions.size() % 2 != 0) {
			return false;
		}
		for (int i = 0; i < actions.size(); i++) {
			if (!(i % 2 == 0 ? down : up).isInstance(actions.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** A down, then only drags, then an up. */
	private static boolean isSwipe(ArrayList<AtomicAction> actions) {
		int last = actions.size() - 1;
		if (!(actions.get(last) instanceof MouseUpAction)) {
			return false;
		}
		for (int i = 1; i < last; i++) {
			if (!(actions.get(i) instanceof MouseDragAction)) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasDragThenUp(ArrayList<AtomicAction> stack) {
		for (int i = 1; i < stack.size(); i++) {
			if (stack.get(i) instanceof MouseUpAction && stack.get(i - 1) instanceof MouseDragAction) {
				return true;
			}
		}
		return false;
	}
}
