/*
 * Turns device actions into recording input for phones, tablets and Windows Phone devices. The
 * shared instance registers itself with DeviceActionManager, and doBeforeAction runs before each
 * action executes. It finds the MouseHandler held by the device window and forwards left-button
 * press, release and drag events to it. Left-button moves reset the handler, button releases
 * become key events, right clicks become a press and release, and pinches become wheel events.
 */
package com.torlelin.recorder;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.DeviceType;
import com.torlelin.image.deviceactions.DeviceActionListener;
import com.torlelin.image.deviceactions.DeviceActionManager;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.MouseAction;
import com.torlelin.image.deviceactions.action.MouseClickAction;
import com.torlelin.image.deviceactions.action.MouseDownAction;
import com.torlelin.image.deviceactions.action.MouseDragAction;
import com.torlelin.image.deviceactions.action.MouseMoveAction;
import com.torlelin.image.deviceactions.action.MouseUpAction;
import com.torlelin.image.deviceactions.action.PinchInAction;
import com.torlelin.image.deviceactions.action.PinchOutAction;
import com.torlelin.image.deviceactions.action.ButtonHolder;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

public final class DeviceActionRecorder implements DeviceActionListener {
	/**
	 * Constructing registers with DeviceActionManager, so each extra instance made through the public
	 * constructor receives every action again.
	 */
	private static DeviceActionRecorder instance = new DeviceActionRecorder();
	
	/**
	 * Returns the instance created when the class loads, which is already registered as a
	 * listener.
	 */
	public static DeviceActionRecorder getInstance() {
		return instance;
	}

	public DeviceActionRecorder() {
		DeviceActionManager.INSTANCE.addDeviceActionListener(this);
	}
	
	@Override
	public void doAfterAction(DeviceAction a) {
	}

	@Override
	public void doBeforeAction(DeviceAction action) {
		// Actions on any other device type are ignored.
		if (action.getDevice().getDeviceType() == DeviceType.ANDROID
				|| action.getDevice().getDeviceType() == DeviceType.IOS_APP
				|| action.getDevice().getDeviceType() == DeviceType.IOS
				|| action.getDevice().getDeviceType() == DeviceType.WP8) {
			MouseHandler mh;
			try {
				// If the window or recorder is missing, the cast fails, or the handler is null,
				// the action is not recorded.
				mh = (MouseHandler) ((AbstractDevice) action.getDevice()).getWindow().getRecorder();
				if (mh == null) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			com.torlelin.image.deviceactions.action.ActionType type = action.getType();
			// Type is checked before the cast, so the MouseAction cast only happens for matching
			// actions. Only left-button down, up, drag and move are forwarded.
			if (type.equals(com.torlelin.image.deviceactions.action.ActionType.MouseDown) && SwingUtilities.isLeftMouseButton((MouseEvent)((MouseAction)action).getEvent())) {
				mh.superPressed((MouseEvent)((MouseDownAction)action).getEvent());
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.MouseUp) && SwingUtilities.isLeftMouseButton((MouseEvent)((MouseAction)action).getEvent())) {
				mh.superReleased((MouseEvent)((MouseUpAction)action).getEvent());
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.MouseDrag) && SwingUtilities.isLeftMouseButton((MouseEvent)((MouseAction)action).getEvent())) {
				mh.superDragged((MouseEvent)((MouseDragAction)action).getEvent());
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.MouseMove) && SwingUtilities.isLeftMouseButton((MouseEvent)((MouseAction)action).getEvent())) {
				((MouseMoveAction)action).getEvent();
				MouseHandler.reset();
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.ButtonUp)) {
				// Maps known button names to fixed key codes. A code of 0 means no match: for
				// example "KEYCODE_VOLUME" falls through to 0, so the automator value is sent with
				// -1 instead.
				com.torlelin.image.agent.DeviceKey key = ((ButtonHolder)action).getButton();
				String name = key.getDefaultValue();
				int keyCode;
				if (name != null) {
					if (name.equals("KEYCODE_HOME") || name.equals("home")) {
						keyCode = 36;
					} else if (name.equals("KEYCODE_BACK")) {
						keyCode = 27;
					} else if (name.equals("KEYCODE_MENU")) {
						keyCode = 113;
					} else if (name.equals("KEYCODE_SEARCH")) {
						keyCode = 116;
					} else {
						keyCode = 0;
					}
				} else {
					keyCode = 0;
				}
					
				if (keyCode != 0) {
					mh.onKeyEvent(keyCode, null);
				} else {
					mh.onKeyEvent(-1, ((ButtonHolder)action).getButton().getAutomatorValue());
				}
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.MouseRightClick)) {
				// Replays a right click as press then release, taken from the first two atomic
				// actions; it needs at least two.
				mh.superPressed((MouseEvent)((MouseClickAction)action).getAtomicActionList().get(0).getEvent());
				mh.superReleased((MouseEvent)((MouseClickAction)action).getAtomicActionList().get(1).getEvent());
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.PinchOut)) {
				// Both pinch kinds reach the handler through the same mouseWheelMoved callback.
				mh.mouseWheelMoved((MouseWheelEvent)((PinchOutAction)action).getEvent());
			} else if (type.equals(com.torlelin.image.deviceactions.action.ActionType.PinchIn)) {
				mh.mouseWheelMoved((MouseWheelEvent)((PinchInAction)action).getEvent());
			}
		}
	}
}
