/*
 * Runs device actions one at a time on a background thread. enqueue puts each action on an
 * unbounded blocking queue and also files event actions in a per-device aggregator. ExecutorThread
 * takes the actions in order, calls the listeners around each one, and either dispatches a single
 * event or hands a grouped action to executeAggregated. executeAggregated replays a group's events
 * with or without their recorded spacing, or issues one device-level click, swipe or button press.
 * The singleton is built when the class loads, and its constructor starts the worker thread and
 * picks listeners from application flags.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.image.agent.appiphone.IPhoneTouchHandler;
import com.torlelin.image.agent.wp.HybridElementLocator;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.EventAction;
import com.torlelin.image.deviceactions.action.GroupedAction;
import com.torlelin.image.deviceactions.action.MouseClickGroupAction;
import com.torlelin.image.deviceactions.action.MouseSwipeGroupAction;
import com.torlelin.image.deviceactions.action.PointTarget;
import com.torlelin.image.deviceactions.action.UiElementProvider;
import com.torlelin.image.multiplier.MultiplierListener;

import imagestudio.ImageStudioApp;
import imagestudio.model.ProgressTracker;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ActionExecutor {

	private static ActionExecutor instance = new ActionExecutor();
	static Logger _log = Logger.getLogger(ActionExecutor.class);
	/**
	 * Set by the worker thread to the action in progress, and reset to null at the end of a pass
	 * that completes.
	 */
	public DeviceAction currentAction;
	private Thread executorThread;

	/**
	 * isKeyPressed reports false for any code never passed to markKeyPressed.
	 */
	private static HashMap<Integer, Boolean> pressedKeys = new HashMap<Integer, Boolean>();
	static int defaultMode = ExecutionMode.MODE_DIRECT;
	/**
	 * These are the starting values for each action; the worker thread replaces both with the
	 * Windows Phone values for WP8 devices.
	 */
	static int defaultPolicy = ExecutionPolicy.POLICY_ONE;
	BlockingQueue<DeviceAction> actionQueue = new LinkedBlockingQueue<DeviceAction>();
	ArrayList<ExecutionListener> listeners = new ArrayList<ExecutionListener>();

	public static ActionExecutor getInstance() {

		return instance;
	}
	private DeviceAggregatorRegistry aggregator = new DeviceAggregatorRegistry();

	static boolean isKeyPressed(int keyCode) {
		if (pressedKeys.containsKey(keyCode)) {
			return pressedKeys.get(keyCode);

		}

		return false;
	}

	static void markKeyPressed(int keyCode) {

		pressedKeys.put(keyCode, true);

	}

	/**
	 * A null action is ignored. Each EventAction is also appended to its device's aggregator,
	 * which is created the first time that device is seen, before the action joins the queue.
	 */
	final void enqueue(DeviceAction deviceAction) {
		if (deviceAction != null) {
			if (EventAction.class.isInstance(deviceAction)) {
				EventAction eventAction = (EventAction) deviceAction;
				if (!this.aggregator.aggregators.containsKey(eventAction.getDevice())) {
					this.aggregator.aggregators.put(eventAction.getDevice(), new DeviceAggregator());
				}
				this.aggregator.aggregators.get(eventAction.getDevice()).add(eventAction);
			}

			actionQueue.add(deviceAction);
		}
	}

	/**
	 * DeviceStateListener is always registered first, so it prepares device state before the other
	 * listeners run.
	 */
	public ActionExecutor() {
		executorThread = new ExecutorThread(this, "Device actions execution");
		executorThread.start();

		addListener(new DeviceStateListener());

		if (!ImageStudioApp.multiDeviceMode) {
			addListener(new IPhoneTouchHandler());
		}
		if (ImageStudioApp.multiplierEnabled) {
			addListener(MultiplierListener.getInstance());
		}

	}

	/**
	 * A listener that is already present by equals is skipped, so each listener runs once per
	 * action.
	 */
	public final void addListener(ExecutionListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	/**
	 * Policy 1 replays the group's members with their recorded spacing, and policy 2 replays them
	 * back to back. Policy 3 maps to case 3, which has no branch here, so it takes the default.
	 * Any exception is logged and marks the action unsuccessful instead of reaching the caller.
	 */
	final void executeAggregated(GroupedAction action, int policy) {
		try {

			switch (ActionCodeMaps.policyMap[policy - 1]) {
			case 1: {
				EventAction actionToExecute;
				ArrayList<EventAction> actions2;
				actions2 = action.getActions();
				// An empty group throws here and ends up in the catch below.
				long lastWhen = ((EventAction) (actions2).get(0))
						.getEvent().getWhen();
				Iterator<EventAction> actionIter = action.getActions().iterator();
				while (actionIter.hasNext()) {

					actionToExecute = actionIter.next();

					// Sleeps for the gap since the previous member. Timestamps 1000, 1040 and 1200
					// give sleeps of 0, 40 and 160 ms; a timestamp earlier than the previous one
					// makes the sleep throw.
					Thread.sleep(actionToExecute.getEvent().getWhen()
							- lastWhen);
					dispatchAction(actionToExecute);
					lastWhen = actionToExecute.getEvent().getWhen();

				}
				break;
			}
			case 2: {

				Iterator<EventAction> actionIter2 = action.getActions().iterator();
				while (actionIter2.hasNext()) {

					EventAction actionToExecute2 = actionIter2.next();
					dispatchAction(actionToExecute2);

				}

				break;
			}

			default: {

				// The click and swipe branches read position.x, so those action types must be
				// PointTargets; otherwise the catch below marks them failed.
				Point position = null;
				if (action instanceof PointTarget) {
					position = ((PointTarget) action).getPoint();
				}
				Point secondPosition = null;
				if (action instanceof MouseSwipeGroupAction) {
					secondPosition = ((MouseSwipeGroupAction) action)
							.getEndPoint();
				}

				long duration = 0;
				if (action instanceof GroupedAction) {
					duration = action.getDuration();
				}

				if (action.getType().equals(ActionType.MouseClick)) {

					if (action.getDevice()
							.getDeviceType() == DeviceType.WP8) {
						executeWindowsPhoneClick(action, position, false);
					} else {
						action.getDevice().clickElement(null, -1, position.x,
								position.y, 1, false, (int) duration);
					}

				} else if (action.getType().equals(ActionType.MouseMultiClick)) {
					if (action.getDevice().getDeviceType() == DeviceType.WP8) {
						executeWindowsPhoneClick(action, position, false);
					} else {
						// The click count is half the member count, so six member events give
						// three clicks.
						action.getDevice().clickElement(null, -1,
								position.x, position.y,
								((MouseClickGroupAction) action).getActions()
										.size() / 2,
								false, (int) duration);
					}

				} else if (action.getType().equals(ActionType.LongMouseClick)) {
					if (action.getDevice().getDeviceType() == DeviceType.WP8) {
						executeWindowsPhoneClick(action, position, true);

					} else {
						action.getDevice().clickElement(null, -1,
								position.x, position.y, 1, false,
								(int) action.getDuration());
					}
				} else if (action.getType().equals(ActionType.MouseSwipe)) {
					action.getDevice().drag(0, position.x, position.y,
							secondPosition.x, secondPosition.y, duration);
				} else if (action.getType().equals(ActionType.ButtonClick)) {					
					
					// The button is held down for the group's duration, in milliseconds, between
					// the down and up calls.
					action.getDevice().getAgent().buttonDown(((UiElementProvider) action).getElement());
					Thread.sleep(duration);
					action.getDevice().getAgent().buttonUp(((UiElementProvider) action).getElement());
				}

				break;
			}
			}
		} catch (Exception e1) {
			_log.error("Exception on executeAggregated", e1);
			action.setSuccess(false);
		}
	}

	/**
	 * The hold flag goes to the locator. Whether the device gets a press-and-hold or a tap is
	 * decided by the locator's hybridMode, at the point it resolved. A progress tracker times the
	 * call.
	 */
	private static void executeWindowsPhoneClick(GroupedAction action,
			Point position, boolean hold) {
		PointTarget actionRealSize = (PointTarget) action;
		HybridElementLocator hybrid = new HybridElementLocator(
				(AbstractDevice) action.getDevice(), position, actionRealSize.getTarget(), hold);
		ProgressTracker info = new ProgressTracker(HybridElementLocator.log);
		info.start();
		if (hybrid.hybridMode) {
			WPDeviceManager.getInstance().pressAndHold(hybrid.device, hybrid.point);
		} else {
			WPDeviceManager.getInstance().tap(hybrid.device, hybrid.point);	
		}

		info.finish("Click processor for Windows Phone",
				HybridElementLocator.log);
	}

	static void dispatchAction(EventAction action) {
		action.execute(action.getDevice());
	}
}
