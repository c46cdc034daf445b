/*
 * Adapts one BB UI field to the device UI node tree. init builds child nodes, screen bounds, and
 * text and class attributes.
 */
package com.torlelin.device;

import com.torlelin.image.agent.bb.uinative.BBField;
import com.torlelin.image.tree.NodeAttribute;

import java.awt.Point;
import java.awt.Rectangle;

public final class BBFieldNode extends DeviceUiNode {
	private BBField element = null;

	public BBFieldNode(BBField el, BBFieldNode parent, String componentID) {
		super(parent, null);
		element = el;
	}

	@Override
	public final void init() {
		// init runs its body only once; locked turns later calls into no-ops.
		if (locked)
			return;

		if (element.SubElements != null) {
			for (BBField child : element.SubElements) {
				// Children missing an origin or a size are skipped, because building their bounds
				// needs both.
				if (child.origin != null && child.size != null)
					children.add(new BBFieldNode(child, this, null));
			}
		}

		Point location = element.getScreenOrigin();
		
		bounds = new Rectangle(location.x, location.y, element.size.width,
				element.size.height);

		// deviceBounds refers to the same Rectangle object as bounds.
		deviceBounds = bounds;

		// Text comes from text first, then label, then the options joined with "|"; for example
		// ["A","B","C"] gives "A|B|C".
		if (element.text != null)
			properties.put("text",
					new NodeAttribute("text", element.text, true, false));
		else if (element.label != null)
			properties.put("text",
					new NodeAttribute("text", element.label, true, false));
		else if (element.options != null) {
			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < element.options.length; i++) {
				if (i != 0)
					buf.append("|");
				buf.append(element.options[i]);
			}

			properties.put("text",
					new NodeAttribute("text", buf.toString(), true, false));
		}

		properties.put("class",
				new NodeAttribute("class", element.clazz, true, false));

		locked = true;
	}
}
