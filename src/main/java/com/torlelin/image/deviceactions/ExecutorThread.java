/*
 * A worker loop that drains the owner's action queue forever, one action per pass. Each pass runs
 * the before listeners, may delay the closing up event of a two-event group, executes the action
 * by mode and policy, and stamps its execution time. It then runs the after listeners and, in
 * multi-device mode with recording or a leader, passes the action to the action analyzer. A
 * failure in a listener or a phase is logged and the loop moves on.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.device.KeyboardState;
import com.torlelin.image.agent.wp.DeviceKeyEvent;
import com.torlelin.image.agent.wp.WPDeviceManager;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.EventAction;
import com.torlelin.image.deviceactions.action.GroupedAction;
import com.torlelin.image.deviceactions.action.KeyAction;
import com.torlelin.image.deviceactions.action.ActionType;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.multiplier.Role;
import com.torlelin.image.multiplier.RollManager;
import com.torlelin.image.report.ManualReportManager;

import imagestudio.ImageStudioApp;
import imagestudio.model.ProgressTracker;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

final class ExecutorThread extends Thread {

	/**
	 * Shared with the owner: the owner's queue, listener list and currentAction are read and
	 * written here.
	 */
	private ActionExecutor owner;

	/**
	 * @param action
	 *            Action executor instance
	 * @param name
	 *            Thread name
	 */
	ExecutorThread(final ActionExecutor action, final String name) {
		super(name);
		this.owner = action;
	}

	@Override
	public final void run() {

		while (true) {
			try {
				// If the wait is interrupted, the pass continues with whatever currentAction
				// already holds.
				this.owner.currentAction = this.owner.actionQueue.take();
			} catch (final InterruptedException e) {
				ActionExecutor._log.error("Action Queue interrupted while fetching action.");
			}
			// With execution disabled, the taken action is dropped without any listener call, and
			// currentAction keeps it.
			if (!ImageStudioApp.executionEnabled) {
				continue;
			}
			try {
				final ActionExecutor action = this.owner;
				for (ExecutionListener listener : action.listeners) {
					try {
						listener.doBeforeAction(action.currentAction);
					} catch (final Exception e) {
						ActionExecutor._log.error("Error in listener's doBeforeAction()", e);
					}
				}

				try {
					// Only a MouseUp or ButtonUp whose group has exactly two members is delayed,
					// so that it does not run sooner after the group's first member than the
					// recorded gap.
					if ((action.currentAction.getType().equals(ActionType.MouseUp) &&
							((EventAction) action.currentAction).getGroup()
							.size() == 2) || (action.currentAction.getType()
							.equals(ActionType.ButtonUp) && (((
							EventAction) action.currentAction).getGroup()
							.size() == 2))) {
						long originalStartWhen = (((EventAction)
								((EventAction) action.currentAction).getGroup()
								.get(0)).getEvent()).getWhen();
						long whenWhenFirst = ((EventAction) ((
								EventAction) action.currentAction).getGroup()
								.get(0)).getExecutionTime();

						long diff = ((EventAction) action.currentAction)
								.getEvent().getWhen() - originalStartWhen;
						// The first member's execution time was stamped after it ran. If the
						// events were recorded 300 ms apart and the first ran 100 ms ago, the
						// sleep is 200 ms. Sleeps are capped at 2000 ms, and there is no sleep
						// once the gap has already passed.
						long timeSinceFirst = System.currentTimeMillis() - whenWhenFirst;

						if (timeSinceFirst < diff) {
							long sleepLastAction = diff - timeSinceFirst;
							int maxSleep = 2000;
							if (sleepLastAction > maxSleep) {
								sleepLastAction = maxSleep;
							}

							Thread.sleep(sleepLastAction);
						}
					}
				} catch (Exception e) {
					ActionExecutor._log.error("Failed to delay LastAtomic execution");
				}

				DeviceAction deviceAction = action.currentAction;
				int policy = ActionExecutor.defaultPolicy;
				int mode = ActionExecutor.defaultMode;
				DeviceAction current = deviceAction;
				ActionExecutor outer = action;
				// Actions not marked for execution skip this step but still get the timestamp, the
				// after listeners and the analyzer.
				if (current.forExecution) {

					if (current.getDevice().getDeviceType() == DeviceType.WP8) {
						mode = ExecutionMode.MODE_WINDOWS_PHONE;
						policy = ExecutionPolicy.POLICY_WINDOWS_PHONE;
					}

					// In direct mode only non-grouped actions run here, through dispatchAction;
					// grouped actions are not executed in this mode.
					switch (ActionCodeMaps.modeMap[mode - 1]) {
					case 1: {
						if (current instanceof GroupedAction) {
							break;
						}

						ActionExecutor.dispatchAction((EventAction) current);
						break;
					}
					default: {

						if (current.getDevice().getDeviceType() == DeviceType.WP8) {
							// On WP8, a key action sends text only for a KEY_TYPED event (ID 400)
							// or a newline character; any other key event is dropped.
							if (current instanceof KeyAction) {

								KeyAction action1 = (KeyAction) current;
								KeyEvent event = (KeyEvent) action1.getEvent();
								DeviceKeyEvent deviceKey = new DeviceKeyEvent(
										(AbstractDevice) action1.getDevice(), event);

								DeviceKeyEvent actionDeviceKey = deviceKey;
								if (!(deviceKey.keyEvent.getID() == 400 || actionDeviceKey.keyEvent
										.getKeyChar() == '\n')) {
									break;
								}

								String val = Character.toString(actionDeviceKey.keyEvent
										.getKeyChar());

								DeviceKeyEvent.log.debug("Key Press: '"
										+ actionDeviceKey.keyEvent
												.getKeyChar()
										+ "', "
										+ (int) actionDeviceKey.keyEvent
												.getKeyChar());
								ProgressTracker info = new ProgressTracker(
										DeviceKeyEvent.log);
								info.start();
								WPDeviceManager.getInstance().sendKeys(actionDeviceKey.device,
										val);
								info.finish("Append value to input field",
										DeviceKeyEvent.log);
								break;
							}
						}

						// Grouped actions go to executeAggregated with the chosen policy. An event
						// action not handled above does nothing in this mode.
						if (!(current instanceof EventAction)) {
							outer.executeAggregated((GroupedAction) current, policy);
						}
						break;
					}
					}
				}

				DeviceAction currentAction = action.currentAction;
				// Stamped after execution. The delay step above reads this value from the first
				// member of a two-event group.
				long whenTime = System.currentTimeMillis();
				currentAction.setExecutionTime(whenTime);

				for (ExecutionListener after : action.listeners) {
					try {
						after.doAfterAction(action.currentAction);
					} catch (final Exception e) {
						ActionExecutor._log.error("Error in listener's doAfterAction()", e);
					}
				}

				if (ImageStudioApp.multiDeviceMode) {
					if (ManualReportManager.getInstance().recording
							|| RollManager.getInstance().leader != null) {
						ActionAnalyzer analyzer = ActionAnalyzer.getInstance();
						DeviceAction latest = action.currentAction;
						ActionAnalyzer result = analyzer;
						// Only actions marked for the analyzer are analyzed. The data map carries
						// the device; LEADER or NO_ROLL, depending on whether the device equals
						// the leader; the original activity when one is found; and the manual
						// reporter ID. The same map is then used to build a command.
						if (latest.forAnalyzer) {

							Map<ActionDataKey, Object> data = new HashMap<ActionDataKey, Object>();
							data.put(ActionDataKey.DEVICE, latest.getDevice());
							if (ImageStudioApp.multiDeviceMode) {
								RollManager rm;
								if (latest.getDevice().equals(
										(rm = RollManager.getInstance()).leader)) {
									data.put(ActionDataKey.MULTIPLIER_ROLE,
											Role.LEADER);
								} else {
									data.put(ActionDataKey.MULTIPLIER_ROLE,
											Role.NO_ROLL);
								}
							}
							KeyboardState ActivityInfo = ActionAnalyzer
									.toActivityInfo(latest.getTarget());
							if (ActivityInfo != null) {
								data.put(ActionDataKey.ORIGINAL_ACTIVITY,
										ActivityInfo);
							}
							data.put(ActionDataKey.MANUAL_ID,
									latest.getManualReporterID());
							result.analyzeAction(latest, data);

							DeviceCommand commandInfo;
							if ((commandInfo = ActionAnalyzer
									.buildCommand(data, latest)) != null) {
								// A configure failure is logged, but the command still goes to the
								// analyzer's listeners.
								try {
									commandInfo.configure();
								} catch (Exception e) {
									ActionAnalyzer._log.error(
											"Failed to configure", e);
								}
								result.notifyListeners(commandInfo);
							}

						}

					}

				}

				// Cleared only when the pass finishes without an exception reaching the outer
				// catch.
				action.currentAction = null;
			} catch (Exception e) {
				ActionExecutor._log.error("Exception during process of an action", e);
			}
		}
	}
}
