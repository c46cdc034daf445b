/*
 * Copies commands found on the leader device to each follower and records manual commands in the
 * report. A found command with a manual id updates its report step. A command from RollManager's
 * leader is queued as a CommandTask on every follower's single-thread executor. Removed commands
 * are added to the report as screenshots, and visit and doBeforeAction turn leader and follower
 * activity into device sync states.
 */
package com.torlelin.image.multiplier;

import com.torlelin.device.AbstractDevice;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.analyzer.ActionAnalyzer;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.deviceactions.analyzer.ElementListener;
import com.torlelin.image.deviceactions.analyzer.ElementVisitor;
import com.torlelin.image.deviceactions.analyzer.actions.DeviceCommand;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.report.AnalyzedCommandEvent;
import com.torlelin.image.report.ManualReportManager;
import com.torlelin.utils.NamedThreadFactory;

import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Implements the multiplier logic: if there is a leader and followers,
 * commands issued on the leader will be sent to the followers.
 */
public class MultiplierListener implements ElementVisitor, ElementListener, DeviceActionListener {

	private static MultiplierListener instance = new MultiplierListener();
	/**
	 * Counts commands found on the leader; RollManager compares it with 50 to apply the unlicensed
	 * limit.
	 */
	volatile int commandCount = 0;

	/**
	 * This class is a singleton. Access it by calling
	 * MultiplierListener.getInstance() instead of instantiating it.
	 */
	public MultiplierListener() {
		ActionAnalyzer.getInstance().addListener(this);
	}

	/**
	 * Get the singleton instance.
	 */
	public static MultiplierListener getInstance() {
		return instance;
	}

	private static Logger _log = Logger.getLogger(MultiplierListener.class);

	@Override
	public final void doBeforeAction(DeviceAction action) {
		// An action on the leader marks every follower ALL_FOLLOW; an action on a follower marks
		// just that follower LEADER_SET.
		if (action.getDevice().equals(RollManager.getInstance().leader)) {
			for (AbstractDevice device : RollManager.getInstance().followers) {
				device.setSyncState(MultiplierEvent.ALL_FOLLOW);
			}
		} else if (RollManager.getInstance().followers.contains(action.getDevice())) {
			((AbstractDevice) action.getDevice()).setSyncState(MultiplierEvent.LEADER_SET);
		}
	}

	@Override
	public final synchronized void doAfterAction(DeviceAction action) {

	}

	@Override
	public final void onElementFound(final DeviceCommand command) {
		// A missing manual id, or one of -1, skips report recording, but the command may still be
		// multiplied below.
		if (command.parameters.containsKey(ActionDataKey.MANUAL_ID)) {
			final int id = (Integer) command.parameters.get(ActionDataKey.MANUAL_ID);
			if (id != -1) {
				ManualReportManager.getInstance().tableModel.getRow(id).updateDescription(command.getDescription(), true);
				try {
					AnalyzedCommandEvent event = new AnalyzedCommandEvent(command);
					// The event is keyed by the device serial, which is the key ReportTableModel
					// uses to match a step's images to device columns, and it then visits the
					// command.
					ManualReportManager.getInstance().tableModel.getRow(id).devices.put(((AbstractDevice) command.parameters.get(ActionDataKey.DEVICE)).getDeviceInfo().getSerialNumber(), event);
					event.visit(command);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		if (RollManager.getInstance().leader != null && RollManager.getInstance().leader.equals(command.parameters.get(ActionDataKey.DEVICE))) {
			commandCount++;
			// Past 50 leader commands without a license, disableOnLicenseLimit clears the leader
			// and the followers, so this command reaches no follower.
			if (commandCount > 50) {
				RollManager.getInstance().disableOnLicenseLimit();
			}
			for (final AbstractDevice device : RollManager.getInstance().followers) {
				// Executors are created on first use and replaced once shut down; each one runs
				// its follower's copies one at a time, in order.
				if (device.executor == null || device.executor.isShutdown() || device.executor.isTerminated()) {
					device.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(device.getDeviceInfo().getName() + "-mt-ex"));
				}
				device.executor.execute(new CommandTask(this, command, device));
			}
		}
	}

	@Override
	public final void onElementRemoved(final DeviceCommand command) {
		if (command.parameters.containsKey(ActionDataKey.MANUAL_ID)) {
			final int id = ((Integer) command.parameters.get(ActionDataKey.MANUAL_ID));
			if (id != -1) {
				try {
					ManualReportManager.getInstance().addScreenshot(id, (AbstractDevice) command.parameters.get(ActionDataKey.DEVICE), new AnalyzedCommandEvent(command));
				} catch (Exception e) {
					_log.error("Failed to add multiplied command data to reporter", e);
				}
			}
		}
		command.addMonitor(this);

	}

	@Override
	public final void visit(DeviceCommand command) {
		// Only a follower command with a device and a SUCCESS result changes state: true gives
		// COMMAND_SUCCESS and false gives COMMAND_FAILURE, while leader commands are ignored.
		if (command.parameters.containsKey(ActionDataKey.MULTIPLIER_ROLE) && Role.FOLLOWER.equals(command.parameters.get(ActionDataKey.MULTIPLIER_ROLE)) && command.results.containsKey(ActionStatus.SUCCESS) && command.parameters.containsKey(ActionDataKey.DEVICE)) {
			((AbstractDevice) command.parameters.get(ActionDataKey.DEVICE)).setSyncState(((Boolean) command.results.get(ActionStatus.SUCCESS)) ? MultiplierEvent.COMMAND_SUCCESS : MultiplierEvent.COMMAND_FAILURE);
		}

	}
}
