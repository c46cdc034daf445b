/*
 * Composite tap built from recorded mouse press and release events. A left-button first event gets
 * its type from event count and duration; any other button gives MouseRightClick. Queries about
 * pre-action data and the target go to the first atomic action and post-action data to the last,
 * cast to ActionRecord or PointTarget, so the atomic actions must implement those. Clicks reach
 * the device as one call with the recorded point, duration and click count.
 */
package com.torlelin.image.deviceactions.action;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.Device;
import com.torlelin.device.WebDumpNode;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.image.tree.UiNode;
import com.torlelin.recorder.data.NativeData;
import com.torlelin.recorder.element.ElementInfo;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

public class MouseClickAction extends CompositeAction implements ActionRecord, PointTarget {
	private static final long serialVersionUID = -2379884497753184426L;

	public MouseClickAction(ArrayList<AtomicAction> atomicActionList) {
		super(atomicActionList);

		// Example: four events give MouseMultiClick; two events 300 ms apart give MouseClick; 800
		// ms apart give LongMouseClick.
		if (SwingUtilities.isLeftMouseButton(((MouseAction) atomicActionList.get(0)).getMouseEvent())) {
			if (atomicActionList.size() > 2) {
				type = ActionType.MouseMultiClick;
			} else if (getActionDurationInMilis() > 700) {
				type = ActionType.LongMouseClick;
			} else {
				type = ActionType.MouseClick;
			}
		} else {
			type = ActionType.MouseRightClick;
		}
	}
	
	@Override
	public String toString() {
		String out = super.toString();

		out += "\tClick coordinates = " + getPoint().toString() + "\n";
		out += "\tClick duration = " + getActionDurationInMilis() + "\n";

		return out;
	}

	@Override
	public NativeData getPreNativeData() {
		return ((ActionRecord) atomicActionList.get(0)).getPreNativeData();
	}

	@Override
	public NativeData getPostNativeData() {
		return ((ActionRecord) atomicActionList.get(lastActionListIndex)).getPostNativeData();
	}

	@Override
	public String getPreWebElement() {
		return ((ActionRecord) atomicActionList.get(0)).getPreWebElement();
	}

	@Override
	public String getPostWebElement() {
		return ((ActionRecord) atomicActionList.get(lastActionListIndex)).getPostWebElement();
	}

	@Override
	public Rectangle getImageRectangle() {
		return ((ActionRecord) atomicActionList.get(0)).getImageRectangle();
	}

	@Override
	public Point getPoint() {
		return ((ActionRecord) atomicActionList.get(0)).getPoint();
	}

	@Override
	public int getPreNativeIndex() {
		return ((ActionRecord) atomicActionList.get(0)).getPreNativeIndex();
	}
	
	@Override
	public ViewNode getPreNativeSearchElement() {
		return ((ActionRecord) atomicActionList.get(0)).getPreNativeSearchElement();
	}
	
	@Override
	public WebDumpLoader getPreWebDump() {
		return ((ActionRecord) atomicActionList.get(0)).getPreWebDump();
	}

	@Override
	public WebElementNode getPreWebSearchElement() {
		return ((ActionRecord) atomicActionList.get(0)).getPreWebSearchElement();
	}
	
	/**
	 * The element tree view of the gesture is that of its first action.
	 */
	@Override
	public ElementInfo getLocator() {
		return ((PointTarget) atomicActionList.get(0)).getLocator();
	}

	@Override
	public String getLocatorText() {
		return ((PointTarget) atomicActionList.get(0)).getLocatorText();
	}

	@Override
	public Rectangle getBounds() {
		return ((PointTarget) atomicActionList.get(0)).getBounds();
	}

	@Override
	public UiNode getTarget() {
		return ((PointTarget) atomicActionList.get(0)).getTarget();
	}

	@Override
	public WebDumpNode getWebElement() {
		return ((PointTarget) atomicActionList.get(0)).getWebElement();
	}

	@Override
	public boolean internalExecute() {
		switch(getType()) {
			case MouseClick:
			case MouseMultiClick:
			case LongMouseClick:
				// The click count is half the event count, so four events send 2 clicks; the
				// duration is truncated to int.
				tap(getDeviceForExecution(), getPoint().x, getPoint().y, (int)getActionDurationInMilis(), getAtomicActionList().size() / 2);
				return true;
			case MouseRightClick:
						
				return true;
			default:
				// Reached only for a type assigned through setType.
				return false;
		}

	}


	/**
	 * Sends count device clicks with the given duration and always returns true.
	 */
	private boolean tap(Device device, int x, int y, int duration, int count) {
		((AbstractDevice) device).clickElement(null, -1, x, y, count, false, duration);
 
		return true;
	}

}
