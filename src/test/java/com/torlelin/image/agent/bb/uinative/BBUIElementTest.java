package com.torlelin.image.agent.bb.uinative;

import static org.junit.Assert.assertEquals;

import java.awt.Rectangle;

import org.junit.Test;

/** An element found by locator, against an agent that answers the locator command. */
public class BBUIElementTest {

	@Test
	public void anElementFoundByLocatorReadsItsTextFromTheDevice() {
		BBDeviceAdaptor agent = new BBDeviceAdaptor() {
			public String sendCommand(String cmd) {
				return "{\"response\":{\"value\":{\"ResponseCode\":\"00\",\"Fields\":[{\"clazz\":\"Label\",\"text\":\"Inbox\","
						+ "\"origin\":{\"x\":5,\"y\":6},\"size\":{\"width\":40,\"height\":10}}]}}}";
			}

			public BBResponse readResponse() {
				return null;
			}
		};
		BBUIElement e = new BBUIElement(null, BBUIElement.LocatorType.clazz, "Label", 0, 1.0, false, new Rectangle(0, 0, 320, 240), agent, 0, 0);
		assertEquals("Inbox", e.getText());
	}
}
