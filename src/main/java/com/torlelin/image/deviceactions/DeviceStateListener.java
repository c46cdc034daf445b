/*
 * Prepares each action's targets and captured state around its execution. Both callbacks are
 * synchronized and first store the action in currentAction, which the two private helpers then
 * read, so the helpers only work after a callback has set it. What gets loaded depends on whether
 * device state is disabled, whether the device window's recorder is in drag mode, and whether
 * multiplier or manual report recording is active.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.CompositeAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.SendTextAction;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.multiplier.RollManager;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.recorder.EventRecorder;

import imagestudio.ImageStudioApp;

import org.apache.log4j.Logger;

/**
 * Applies correct device state before and after action execution.
 */
public final class DeviceStateListener implements DeviceActionListener {

	/**
	 * Overwritten on every callback and never cleared, so it still holds the last action after the
	 * callback returns.
	 */
	private DeviceAction currentAction = null;

	@Override
	public final synchronized void doBeforeAction(final DeviceAction deviceAction) {
		this.currentAction = deviceAction;
		// Composite actions other than SendTextAction, and atomic actions that do not start a gesture, get no
		// before-action state here. They still get the after-action pass, because doAfterAction
		// has no such filter.
		if ((this.currentAction instanceof CompositeAction && !(this.currentAction instanceof SendTextAction)) 
				|| (this.currentAction instanceof AtomicAction && !((AtomicAction) this.currentAction).isFirstInGesture())) {
			return;
		}
		// An atomic action that starts a gesture reloads its screen before the device and action state is applied.
		if (this.currentAction instanceof AtomicAction) {
			((AtomicAction) this.currentAction).collectPreScreenShot();
		}
		this.applyDeviceState(true);
		this.applyActionState(true);
	}

	@Override
	public final synchronized void doAfterAction(final DeviceAction deviceAction) {
		this.currentAction = deviceAction;
		this.applyDeviceState(false);
		this.applyActionState(false);
	}

	/**
	 * Multiplier use is detected either by multi-device report recording or by RollManager having
	 * a device leader. The second check applies even outside multi-device mode.
	 */
	private void applyDeviceState(final boolean beforeAction) {
		if (ImageStudioApp.isDeviceStateDisabled()) {
			return;
		}
		boolean usingMultiplier = false;
		if (ImageStudioApp.multiDeviceMode && ManualReportManager.getInstance() != null
				&& ManualReportManager.getInstance().recording) {
			usingMultiplier = true;
		} else if (RollManager.getInstance() != null
				&& RollManager.getInstance().leader instanceof AbstractDevice) {
			usingMultiplier = true;
		}

		// Assumes the device is an AbstractDevice with a window; a missing recorder just turns off
		// the drag-mode branch.
		final EventRecorder recorder = ((AbstractDevice) this.currentAction.getDevice()).getWindow().getRecorder();
		final boolean hasTapDefaultHolder = recorder != null && recorder.dragMode;
		// With a drag-mode recorder, a mouse action resolves its locator and loads its target
		// before execution, then continues into the multiplier step. The after pass returns here
		// and skips that step.
		if (hasTapDefaultHolder && this.currentAction instanceof MouseAction) {
			if (!beforeAction) {
				return;
			}
			((MouseAction) this.currentAction).resolveLocator();
			((MouseAction) this.currentAction).loadTarget();
		}

		// Under the multiplier, atomic actions load their target before execution, while text
		// actions load theirs only afterwards and never on WP8.
		if (usingMultiplier) {
			if (this.currentAction instanceof AtomicAction) {
				if (beforeAction) {
					((AtomicAction) this.currentAction).loadTarget();
				}
			} else if (this.currentAction instanceof SendTextAction) {
				if (beforeAction) {
					return;
				}

				if (this.currentAction.getDevice().getDeviceType() != DeviceType.WP8) {
					((SendTextAction) this.currentAction).loadTarget();
				}
			}
		}
	}

	/**
	 * Unlike applyDeviceState, this treats the multiplier as active only in multi-device mode, and
	 * there it uses both manager instances without null checks. In that mode any recorder counts;
	 * otherwise only a recorder in drag mode does.
	 */
	private void applyActionState(final boolean beforeAction) {
		if (ImageStudioApp.isDeviceStateDisabled()) {
			return;
		}
		boolean multiplier = false;
		boolean hasTapDefaultHolder = false;
		if (ImageStudioApp.multiDeviceMode) {
			final ManualReportManager report = ManualReportManager.getInstance();
			if (report.recording || RollManager.getInstance().leader instanceof AbstractDevice) {
				multiplier = true;
			}
			hasTapDefaultHolder = ((AbstractDevice) this.currentAction.getDevice())
					.getWindow().getRecorder() != null;
		} else {
			final EventRecorder recorder = ((AbstractDevice) this.currentAction.getDevice()).getWindow().getRecorder();
			hasTapDefaultHolder = recorder != null && recorder.dragMode;
		}
		if (hasTapDefaultHolder || multiplier) {
			if (this.currentAction instanceof MouseAction) {
				// Web-element data is taken only before a mouse action whose target is in a web
				// context. Under the multiplier it is resolved; otherwise it is captured as the
				// pre-action element. A failure is logged by message and does not stop the action.
				if (beforeAction && ActionAnalyzer
						.isWebContext(((MouseAction) this.currentAction).getTarget(),
								(AbstractDevice) this.currentAction.getDevice())) {
					try {
						if (multiplier) {
							((MouseAction) this.currentAction).resolveWebElement();
						} else {
							((MouseAction) this.currentAction).collectPreWebElement();
						}
					} catch (final Exception e) {
						Logger.getLogger((DeviceActionManager.class).getName()).error(e.getMessage());
					}
				}
			} else if (!beforeAction && multiplier && this.currentAction instanceof SendTextAction) {
				if (this.currentAction.getDevice().getDeviceType() != DeviceType.WP8) {
					final SendTextAction action = (SendTextAction) this.currentAction;
					if (ActionAnalyzer.isWebContext(action.frame,
							(AbstractDevice) this.currentAction.getDevice())) {
						action.loadWebDump();
					}
				}
			}
		}
	}
}
