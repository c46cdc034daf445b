package com.torlelin.ios.simulator;

import static org.junit.Assert.assertEquals;

import com.torlelin.device.DeviceCategory;
import com.torlelin.ios.simulator.json.ParsedSimInfo;
import com.torlelin.ios.simulator.json.ParsedSimObjectParser;

import java.util.Collections;

import org.junit.Test;

/**
 * A listed simulator takes its category from the model identifier in its profile.
 */
public class SimulatorDeviceModelTest {

	@Test
	public void aModelIdentifierNoTableHoldsIsNotTakenForAPad() {
		ParsedSimInfo info = ParsedSimObjectParser.parse("{\"devicetypes\":[],\"runtimes\":[],"
				+ "\"devices\":{\"iOS 13.0\":[{\"state\":\"Shutdown\",\"name\":\"iPhone 11\",\"udid\":\"A1\"}]}}")
				.devices.get("iOS 13.0").get(0);
		info.runtimeVersion = "13.0";
		SimulatorDevice device = new SimulatorDevice(info, Collections.emptySet()).applyModel("iPhone12,1");
		assertEquals(DeviceCategory.PHONE, device.getDeviceInfo().getCategory());
	}
}
