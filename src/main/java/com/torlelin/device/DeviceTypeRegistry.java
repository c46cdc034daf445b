/*
 * Registers a screen factory for each device type with the UiPortRegistry singleton. IOS and
 * IOS_APP share one DefaultScreenFactory instance, and the other three types each get their own
 * factory.
 */
package com.torlelin.device;

public class DeviceTypeRegistry {
	public static void registerAll() {
		UiPortRegistry registry = UiPortRegistry.getInstance();
		registry.registerFactory(DeviceType.ANDROID, new AndroidDeviceFactory());
		registry.registerFactory(DeviceType.BB, new BlackBerryDeviceFactory());
		registry.registerFactory(DeviceType.WP8, new WindowsPhoneDeviceFactory());
		DefaultScreenFactory dsf = new DefaultScreenFactory();
		registry.registerFactory(DeviceType.IOS, dsf);
		registry.registerFactory(DeviceType.IOS_APP, dsf);
	}
}
