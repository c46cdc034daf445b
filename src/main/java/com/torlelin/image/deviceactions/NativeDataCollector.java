/*
 * Gathers screenshot, native and web element data around each action as the executor runs it.
 * Before an action, it skips composite actions other than SendTextAction and atomic actions that
 * are not first in their gesture. Otherwise it collects a screenshot, then native data, then web
 * data. After an action, only native and web collection run. The action is kept in a field read by
 * the private helpers, and the synchronized callbacks stop two actions' collections from
 * interleaving. Native collection must come before web collection, because the web check reads the
 * pre-native search element it fills in.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.appsetup.AppConfig;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.DeviceType;
import com.torlelin.device.DeviceWindow;
import com.torlelin.image.deviceactions.action.AtomicAction;
import com.torlelin.image.deviceactions.action.CompositeAction;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.SendTextAction;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.recorder.EventRecorder;
import com.torlelin.recorder.RecordingController;

import org.apache.log4j.Logger;

public class NativeDataCollector implements DeviceActionListener {
	private DeviceAction currentAction = null;
	private Logger _log = Logger.getLogger(NativeDataCollector.class);

	@Override
	public synchronized void doBeforeAction(DeviceAction action) {
		this.currentAction = action;
		if (((this.currentAction instanceof CompositeAction)) && (!(this.currentAction instanceof SendTextAction))) {
			return;
		}
		// Only the first action of a gesture collects data
		if (((this.currentAction instanceof AtomicAction)) && (!((AtomicAction) this.currentAction).isFirstInGesture())) {
			return;
		}
		// Only atomic actions get a screenshot, and only the pre-action one, because isPre is
		// always true here.
		collectScreenShotIfNeeded(true);

		collectNativeIfNeeded(true);

		collectWebElementIfNeeded(true);
	}

	@Override
	public synchronized void doAfterAction(DeviceAction action) {
		this.currentAction = action;
		collectNativeIfNeeded(false);

		collectWebElementIfNeeded(false);
	}

	@Override
	public void actionQueued(DeviceAction action) {
	}

	private void collectNativeIfNeeded(boolean isPre) {
		if (AppConfig.isDisabled()) {
			return;
		}

		// Native search data is gathered only while recording, and only when the device being
		// recorded is an AbstractDevice.
		boolean collectNativeData = RecordingController.getInstance().isRecording() && ((RecordingController.getInstance().getCurrentDevice() instanceof AbstractDevice));

		boolean web = false;

		if (this.currentAction != null) {
			Device deviceForExecution = this.currentAction.getDeviceForExecution();
			if (deviceForExecution != null) {
				DeviceWindow uiFrame = deviceForExecution.getDeviceWindow();
				if (uiFrame != null) {
					EventRecorder screenListener = (EventRecorder) uiFrame.getScreenListener();

					if (screenListener != null) {
						// Web mode is taken from the screen listener's dragMode. Each missing link
						// in the chain is logged and leaves web mode false.
						web = screenListener.dragMode;
					}
				} else {
					this._log.error("currentAction.getDeviceForExecution().getUiFrame() = null in collectNativeIfNeeded()");
				}
			} else {
				this._log.error("currentAction.getDeviceForExecution() = null in collectNativeIfNeeded()");
			}
		} else {
			this._log.error("currentAction = null in collectNativeIfNeeded()");
		}

		// In web mode, a mouse action collects pre-native data before it runs. Afterwards the
		// method returns early, which also skips the recording branch below, so nothing is
		// collected after a mouse action in web mode.
		if ((web) && ((this.currentAction instanceof MouseAction))) {
			if (!isPre) {
				return;
			}

			((MouseAction) this.currentAction).collectPreNativeData();
			((MouseAction) this.currentAction).collectPreNativeSearchElement();
		}

		// While recording, atomic actions collect their search element before execution. A
		// SendTextAction collects it after execution, except on WP8 devices.
		if (collectNativeData) {
			if (((this.currentAction instanceof AtomicAction))) {
				if (!isPre) {
					return;
				}
				((AtomicAction) this.currentAction).collectPreNativeSearchElement();
			} else if ((this.currentAction instanceof SendTextAction)) {
				if (isPre) {
					return;
				}
				if (this.currentAction.getDeviceForExecution().getDeviceType() != DeviceType.WP8) {
					((SendTextAction) this.currentAction).collectPostNativeSearchElement();
				}
			}
		}
	}

	private void collectWebElementIfNeeded(boolean isPre) {
		if (AppConfig.isDisabled()) {
			return;
		}

		// Web mode is read from the screen listener's dragMode, the same way collectNativeIfNeeded
		// reads it.
		EventRecorder screenListener = (EventRecorder) this.currentAction.getDeviceForExecution().getDeviceWindow().getScreenListener();

		boolean web = false;
		if (screenListener != null) {
			web = screenListener.dragMode;
		}

		if ((web) && ((this.currentAction instanceof MouseAction)) && (isPre)) {
			// The web element is collected only when the pre-native search element gathered just
			// before shows a web context. A failure is logged and does not stop the listener.
			if (ActionAnalyzer.isWebContext(this.currentAction.getPreNativeSearchElement(), this.currentAction.getDeviceForExecution())) {
				try {
					((MouseAction) this.currentAction).collectPreWebElement();
				} catch (Exception ex) {
					Logger.getLogger(DeviceActionManager.class.getName()).error(ex.getMessage());
				}
			}
		}
	}

	private void collectScreenShotIfNeeded(boolean isPre) {
		if ((this.currentAction instanceof AtomicAction)) {
			if (isPre) {
				((AtomicAction) this.currentAction).collectPreScreenShot();
			} else
				((AtomicAction) this.currentAction).collectPostScreenShot();
		}
	}
}
