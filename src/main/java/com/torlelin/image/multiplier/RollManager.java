/*
 * Holds the single leader and the set of followers and keeps each device's own role in step with
 * them. setRole applies every role change: it checks the license limit, updates leader and
 * followers, drops followers whose type or online state does not match the leader, and refreshes
 * the device panel's table. Device status events other than Open remove a device from its role.
 * MultiplierListener reads leader and followers to route copied commands.
 */
package com.torlelin.image.multiplier;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.License.LicenseManager;
import com.torlelin.licenseutil.LicenseManager3;
import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceListener2;
import com.torlelin.device.DeviceRegistry;
import com.torlelin.device.DeviceStatus;
import com.torlelin.device.DeviceType;

import imagestudio.LicenseFeature;
import imagestudio.model.AppSettings;
import imagestudio.panels.PanelRegistry;

import java.util.HashSet;
import java.util.Set;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

public class RollManager implements DeviceListener2 {

	/**
	 * A DefaultRollManager, whose constructor subscribes it to device registry events.
	 */
	private static RollManager instance = new DefaultRollManager();
	public AbstractDevice leader = null;
	/**
	 * No device is leader and follower at once, because each setRole branch removes it from the
	 * other role.
	 */
	Set<AbstractDevice> followers = new HashSet<>();

	private static Logger _log = Logger.getLogger(RollManager.class);

	/**
	 * This class is a singleton. Access it by calling
	 * RollManager.getInstance() instead of instantiating it.
	 */
	public RollManager() {

	}

	/**
	 * Get the singleton instance.
	 */
	public static RollManager getInstance() {
		return instance;
	}

	// Followers must share the leader's device type (iOS apps count as iOS) and be online
	private void dropMismatchedFollowers() {
		for (AbstractDevice device : DeviceRegistry.getInstance().devices) {
			// && binds tighter than ||, so with no leader every follower stays, even an offline
			// one; otherwise the types must match, with IOS_APP counting as IOS, and the device
			// must be online.
			boolean ok = (this.leader == null)
					|| (this.leader.getDeviceType().equals(DeviceType.IOS_APP) ? DeviceType.IOS : this.leader.getDeviceType())
					.equals((device.getDeviceType().equals(DeviceType.IOS_APP) ? DeviceType.IOS : device.getDeviceType()))
					&& device.isOnline();

			if (!ok && followers.contains(device)) {
				followers.remove(device);
				device.setRole(Role.NO_ROLL);
			}
		}
	}

	@Override
	public final synchronized void onDeviceStatusChanged(AbstractDevice device, DeviceStatus deviceStatus) {
		if (deviceStatus == DeviceStatus.Open) {
			return;
		}

		if (followers.contains(device)) {
			followers.remove(device);
			device.setRole(Role.NO_ROLL);
		}

		if (leader != null && leader.equals(device)) {
			leader = null;
			device.setRole(Role.NO_ROLL);
		}
	}

	@Override
	public final void onRefresh() {

	}

	@Override
	public final void onDeviceAdded(AbstractDevice device) {

	}

	@Override
	public final void onDeviceRemoved(AbstractDevice device) {

	}

	/**
	 * Synchronized and reentrant: the nested setRole calls for the old leader run under the same
	 * lock.
	 */
	public final synchronized void setRole(AbstractDevice device, Role role) {
		if (device == null) {
			return;
		}
		// When unlicensed and past 50 commands, any role except NO_ROLL is refused and all roles
		// are cleared instead.
		if (!isLicensed() && MultiplierListener.getInstance().commandCount > 50) {
			if (!role.equals(Role.NO_ROLL)) {
				device.setRole(Role.NO_ROLL);
				disableOnLicenseLimit();
				return;
			}
		}

		switch (role) {
			case FOLLOWER:
				if (leader != null && leader.equals(device)) {
					leader = null;
				}
				followers.add(device);
				device.setRole(role);
				// A new follower that is offline, or of a different type than the leader, is
				// removed again at once.
				dropMismatchedFollowers();
				break;
			case LEADER:
				// A temporary license only shows a warning; the leader is still set.
				if (LicenseManager3.getInstance().isTemporary()) {
					ImageStudioHelpers.reportError("This is a premium feature which requires to purchase a license. \n"
							+ "Currently, you will be able to use it only for a limited \n"
							+ "evaluation period. Once it expires you will need \n" + "to buy a license in order to use it.",
							"Multiplier add-on License Limitation Warnning");
				}
				// This is null when the current leader is promoted again, so a device is never
				// made its own follower.
				AbstractDevice prevLeader = (leader != null && leader.equals(device)) ? null : leader;
				if (prevLeader != null) {
					// The old leader is cleared first and is made a follower only after the new
					// leader is set, so a promoted follower and the old leader swap places.
					setRole(prevLeader, Role.NO_ROLL);
				}
				followers.remove(device);
				leader = device;
				device.setRole(role);
				if (prevLeader != null) {
					setRole(prevLeader, Role.FOLLOWER);
				}
				dropMismatchedFollowers();
				for (AbstractDevice device2 : followers) {
					device2.setSyncState(MultiplierEvent.LEADER_SET);
				}
				break;
			case NO_ROLL:
				if (leader != null && leader.equals(device)) {
					leader = null;
				}
				followers.remove(device);
				device.setRole(role);
				break;
		}
		((DefaultTableModel) PanelRegistry.getInstance().getModel()).fireTableDataChanged();
	}

	/**
	 * Followers are copied because each setRole call removes from the live set; setRole returns at
	 * once for a null leader.
	 */
	public final void disableOnLicenseLimit() {
		if (!isLicensed()) {
			HashSet<AbstractDevice> set = new HashSet<>(followers);
			for (AbstractDevice follower : set) {
				setRole(follower, Role.NO_ROLL);
			}
			setRole(leader, Role.NO_ROLL);
			ImageStudioHelpers.reportError("You are using the Multiplier Add-on for SeeTestManual. This add-on requires a license.\nTo buy a license contact " + AppSettings.getSalesContact() + ".\nYou can continue to use SeeTestManual without the Multiplier add-on.", "License Alert Message");
			_log.debug("Multiplier add on license limit was reached.");
		}
	}

	public static boolean isLicensed() {
		boolean licensed = LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.MULTIPLIER) || LicenseManager.getInstance().getAllFeatures().contains(LicenseFeature.MULTIPLIER_ADDON);

		return licensed;
	}

	public static String getRoleIcon(Role rollMode) {
		switch (rollMode) {
			case FOLLOWER:
				return "/imagestudio/resources/ico_Follower";
			case LEADER:
				return "/imagestudio/resources/ico_Leader";
			case NO_ROLL:
				return "/imagestudio/resources/ico_disabled";
			default:
				return "";
		}
	}
}
