package com.torlelin.device;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torlelin.image.agent.InternalException;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class DeviceTypeRegistryTest {

	private static Device deviceOfType(DeviceType type) {
		DeviceInfoImpl info = new DeviceInfoImpl("serial-1", "name-1", type);
		return (Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] { Device.class },
				(proxy, method, args) -> "getDeviceInfo".equals(method.getName()) ? info : null);
	}

	@Test
	public void eachRegisteredTypeGetsItsScreenFactory() {
		DeviceTypeRegistry.registerAll();
		UiPortRegistry registry = UiPortRegistry.getInstance();
		assertTrue(registry.createFactory(deviceOfType(DeviceType.ANDROID)) instanceof AndroidDeviceFactory);
		assertTrue(registry.createFactory(deviceOfType(DeviceType.WP8)) instanceof WindowsPhoneDeviceFactory);
		assertSame(registry.createFactory(deviceOfType(DeviceType.IOS)), registry.createFactory(deviceOfType(DeviceType.IOS_APP)));
	}

	@Test(expected = InternalException.class)
	public void aTypeWithoutFactoryIsRefused() {
		DeviceTypeRegistry.registerAll();
		UiPortRegistry.getInstance().createFactory(deviceOfType(DeviceType.UNKNOWN));
	}
}
