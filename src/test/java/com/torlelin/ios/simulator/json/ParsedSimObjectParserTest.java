package com.torlelin.ios.simulator.json;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParsedSimObjectParserTest {

	private static final String LIST = "{\"devicetypes\":[{\"name\":\"iPhone 8\",\"identifier\":\"com.apple.CoreSimulator.SimDeviceType.iPhone-8\"}],"
			+ "\"runtimes\":[{\"buildversion\":\"16A366\",\"availability\":\"(available)\",\"name\":\"iOS 12.0\","
			+ "\"identifier\":\"com.apple.CoreSimulator.SimRuntime.iOS-12-0\",\"version\":\"12.0\"}],"
			+ "\"devices\":{\"com.apple.CoreSimulator.SimRuntime.iOS-12-0\":[{\"state\":\"Booted\",\"name\":\"iPhone 8\",\"udid\":\"5B2F0A9C\"}],"
			+ "\"iOS 11.4\":[{\"state\":\"Shutdown\",\"name\":\"iPhone 7\",\"udid\":\"77C1\"}]}}";

	@Test
	public void devicesTakeTheRuntimeTheyAreListedUnder() {
		ParsedSimObjectContainer parsed = ParsedSimObjectParser.parse(LIST);
		ParsedSimInfo booted = parsed.devices.get("com.apple.CoreSimulator.SimRuntime.iOS-12-0").get(0);
		assertEquals("5B2F0A9C", booted.udid);
		assertEquals("Booted", booted.state);
		assertEquals("com.apple.CoreSimulator.SimRuntime.iOS-12-0", booted.runtimeIdentifier);
		assertEquals("iOS 11.4", parsed.devices.get("iOS 11.4").get(0).runtimeIdentifier);
		assertEquals("12.0", parsed.getNameMap().get("iOS 12.0").getVersion());
		assertEquals("iPhone 8", parsed.getTypeIdMap().get("com.apple.CoreSimulator.SimDeviceType.iPhone-8").getName());
	}
}
