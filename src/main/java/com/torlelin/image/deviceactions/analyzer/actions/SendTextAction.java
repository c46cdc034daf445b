/*
 * Types text into a recorded text field. performAction regenerates the field's XPath and matches
 * it in a fresh web dump when the field is a web node, or in the current native tree otherwise. It
 * then sends the text through the web operation or a device command. Any failure on that path
 * falls back to replaying the recorded key events from KEY_TYPES. getDescription builds a label
 * from the field's text, or from the typed text with backspaces applied.
 */
package com.torlelin.image.deviceactions.analyzer.actions;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.HybridWebElement;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.ElementOperation;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;
import com.torlelin.image.deviceactions.analyzer.ActionDataKey;
import com.torlelin.image.deviceactions.analyzer.ActionStatus;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import java.awt.event.KeyEvent;
import java.util.ArrayList;

public class SendTextAction extends DeviceCommand {

	@Override
	protected final boolean shouldCloseKeyboard() {
		return true;
	}

	@Override
	public final void configure() {
		// ELEMENT_RECTANGLE is set from the recorded field here; a successful performAction
		// replaces it with the bounds of the matched node.
		UiNode node = (UiNode) parameters.get(ActionDataKey.FOCUSED_TEXTFIELD);
		if (node != null) {
			results.put(ActionStatus.ELEMENT_RECTANGLE, node.getBounds());
		}
	}

	@Override
	public final void prepare(AbstractDevice fallbackDevice) {
		super.prepare(fallbackDevice);
	}

	@Override
	protected final boolean performAction() {
		AbstractDevice device = (AbstractDevice) parameters.get(ActionDataKey.DEVICE);
		String text = (String) parameters.get(ActionDataKey.TEXT);
		try {
			UiNode node = (UiNode) parameters.get(ActionDataKey.FOCUSED_TEXTFIELD);
			String xpath = XPathUtils.generateXPath(node, false, true);
			UiNode parent;
			if (node instanceof WebDumpNode) {
				WebDump webdump = HybridWebElement.createWebDump(device, null, false);
				DeviceUiNode deviceUiNode = new DeviceUiNode(null, null);
				parent = new WebDumpNode(deviceUiNode, webdump, webdump.root, null);
			} else {
				parent = device.getFrame2(true);
			}
			// Only the first match is used; an empty result throws ArrayIndexOutOfBoundsException,
			// which lands in the key-event fallback.
			UiNode nodeToType = XPathUtils.selectElements(xpath, parent, true, true)[0];
			if (node instanceof WebDumpNode) {
				((WebDumpNode) nodeToType).executeOperation(device, ElementOperation.SEND_TEXT, text);
			} else {
				device.runCommand(nodeToType, ElementOperation.SEND_TEXT, new String[] { text });
			}
			results.put(ActionStatus.ELEMENT_RECTANGLE, nodeToType.getBounds());
		} catch (Exception e) {
			@SuppressWarnings("unchecked")
			ArrayList<KeyEvent> keyEventsToEnter = (ArrayList<KeyEvent>) parameters.get(ActionDataKey.KEY_TYPES);
			// This fallback expects a KEY_TYPES list and sends each event straight to the agent,
			// with no element lookup.
			for (KeyEvent evt : keyEventsToEnter) {
				device.getAgent().sendKeyEvent(evt);
			}
		}
		return true;
	}

	
	@Override
	public final String getDescription() {
		// A field whose text property is set takes priority over the typed TEXT.
		if (parameters.get(ActionDataKey.FOCUSED_TEXTFIELD) != null
				&& ((UiNode) parameters.get(ActionDataKey.FOCUSED_TEXTFIELD)).getPropertyValue("text") != null) {
			return "Set " + parameters.get(ActionDataKey.DISPLAYED_IDENTIFICATION) + " text to "
					+ ((UiNode) parameters.get(ActionDataKey.FOCUSED_TEXTFIELD)).getPropertyValue("text");
		}
		String st = (String) parameters.get(ActionDataKey.TEXT);
		StringBuilder sb = new StringBuilder();
		int clearCount = 0;
		if (st != null) {
			// Character 0x8 is backspace: it removes the last built character or, when nothing is
			// left, adds to clearCount, and any other character resets the count. E.g. "ab" plus
			// three backspaces leaves clearCount 1 and returns "Backspace", while four backspaces
			// alone give "Backspace X4".
			for (char ch : st.toCharArray()) {
				if (ch == 0x8) {
					if (sb.length() == 0) {
						clearCount++;
					} else {
						sb.deleteCharAt(sb.length() - 1);
					}
				} else {
					clearCount = 0;
					sb.append(ch);
				}
			}
			if (clearCount > 0) {
				return "Send command: " + "Backspace" + (clearCount > 1 ? (" X" + clearCount) : "");
			} else {
				return "Send text: " + sb.toString();
			}
		} else {
			// A null TEXT, with no field text, yields a null description.
			return null;
		}
	}
}
