package com.torlelin.image.deviceactions.action;

import static org.junit.Assert.assertEquals;

import com.torlelin.device.DummyDevice;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

public class MouseClickActionTest {

	/** A recorded double click (down, up, down, up) is replayed as two clicks at its point. */
	@Test
	public void aDoubleClickIsReplayedAsTwoClicks() {
		System.setProperty("java.awt.headless", "true");
		ImageStudioConfiguration.initWithProgramName("agent-test");
		final List<String> clicks = new ArrayList<String>();
		DummyDevice device = new DummyDevice("click-phone") {
			@Override
			public void clickElement(String gesture, int index, int x, int y, int count, boolean flag, int duration) {
				clicks.add(x + "," + y + " x" + count);
			}
		};
		JPanel source = new JPanel();
		ArrayList<AtomicAction> actions = new ArrayList<AtomicAction>();
		for (int i = 0; i < 4; i++) {
			MouseEvent event = new MouseEvent(source, i % 2 == 0 ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED,
					1000 + 50 * i, InputEvent.BUTTON1_DOWN_MASK, 30, 40, 1, false, MouseEvent.BUTTON1);
			actions.add(i % 2 == 0 ? new MouseDownAction(device, event, new Point(30, 40))
					: new MouseUpAction(device, event, new Point(30, 40)));
		}
		MouseClickAction action = new MouseClickAction(actions);
		action.execute();

		assertEquals(ActionType.MouseMultiClick, action.getType());
		assertEquals(List.of("30,40 x2"), clicks);
	}
}
