package com.torlelin.device.wp.messages;

import com.google.gson.annotations.SerializedName;

/**
 * One device of a device list. A physical device is known by its CoreCon GUID and name, an
 * emulator by its id and name; an emulator's status lists its network addresses.
 */
public class WPDeviceMsg {
	@SerializedName(value = "id", alternate = { "Id" })
	private String id;
	@SerializedName(value = "name", alternate = { "Name" })
	private String name;
	@SerializedName(value = "coreConGuid", alternate = { "CoreConGuid" })
	private String coreConGuid;
	@SerializedName(value = "coreConName", alternate = { "CoreConName" })
	private String coreConName;
	@SerializedName(value = "isEmulator", alternate = { "IsEmulator", "emulator", "Emulator" })
	private boolean emulator;
	@SerializedName(value = "status", alternate = { "Status" })
	private Status status;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCoreConGuid() {
		return coreConGuid;
	}

	public String getCoreConName() {
		return coreConName;
	}

	public boolean isEmulator() {
		return emulator;
	}

	public Status getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return emulator ? "emulator " + name + " (" + id + ")" : coreConName + " (" + coreConGuid + ")";
	}

	/**
	 * An emulator's addresses, those of its virtual switch and the others, and how long it has been
	 * on, in milliseconds.
	 */
	public static class Status {
		@SerializedName(value = "msOnTime", alternate = { "MsOnTime" })
		private long msOnTime;
		@SerializedName(value = "switchIPs", alternate = { "SwitchIPs" })
		private String[] switchIPs = new String[0];
		@SerializedName(value = "otherIPs", alternate = { "OtherIPs" })
		private String[] otherIPs = new String[0];

		public String[] getSwitchIPs() {
			return switchIPs;
		}

		public String[] getOtherIPs() {
			return otherIPs;
		}

		public long getMsOnTime() {
			return msOnTime;
		}
	}
}
