/*
 * Wraps one AWT input event captured for a device. The constructor classifies it into an
 * ActionType, and execute builds the matching device action and passes it to DeviceActionManager.
 * Mouse-family types need the public location field, and button types the public button field, set
 * before execute is called; otherwise execute logs the failure and returns -1. An event whose hash
 * code is already marked also makes execute return -1 without adding anything.
 */
package com.torlelin.image.deviceactions;

import com.torlelin.device.Device;
import com.torlelin.image.agent.DeviceKey;
import com.torlelin.image.agent.android.adb.screen.ui.HardwareKey;
import com.torlelin.image.deviceactions.action.ButtonDownAction;
import com.torlelin.image.deviceactions.action.ButtonUpAction;
import com.torlelin.image.deviceactions.action.DeviceAction;
import com.torlelin.image.deviceactions.action.KeyEventAction;
import com.torlelin.image.deviceactions.action.MouseDragAction;
import com.torlelin.image.deviceactions.action.MouseDownAction;
import com.torlelin.image.deviceactions.action.PassiveTouchAction;
import com.torlelin.image.deviceactions.action.MouseMoveAction;
import com.torlelin.image.deviceactions.action.PassiveGestureAction;
import com.torlelin.image.deviceactions.action.MouseUpAction;
import com.torlelin.image.deviceactions.action.PinchInAction;
import com.torlelin.image.deviceactions.action.PinchOutAction;
import com.torlelin.image.deviceactions.events.ButtonInputEvent;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.apache.log4j.Logger;

public class InputEventAction {

	private Logger _log = Logger.getLogger(InputEventAction.class);

	/**
	 * Stays Unknown when the event matches none of the cases below; execute then builds no device
	 * action and returns -1.
	 */
	private com.torlelin.image.deviceactions.action.ActionType actionType = com.torlelin.image.deviceactions.action.ActionType.Unknown;
	/**
	 * Must be set before execute for mouse, scroll and pinch types, which throw without it.
	 */
	public Point location = null;
	private Device device = null;
	/**
	 * Needed by ButtonDown and ButtonUp; its enum name must also name a DeviceKey constant,
	 * because valueOf throws otherwise and execute returns -1.
	 */
	public HardwareKey button = null;
	private InputEvent event = null;

	public InputEventAction(Device device, InputEvent e){
		
		this.device = device;
		this.event = e;
		
		// Tested before the MouseEvent branch, so an event matching both is treated as a hardware
		// button, with press and release mapping to ButtonDown and ButtonUp.
		if(e instanceof ButtonInputEvent) {
		
			if(e.getID() == MouseEvent.MOUSE_PRESSED)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.ButtonDown;
			else if (e.getID() == MouseEvent.MOUSE_RELEASED)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.ButtonUp;
			
		} else if (e instanceof MouseEvent) {
		
			if(e.getID() == MouseEvent.MOUSE_PRESSED)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.MouseDown;
			else if(e.getID() == MouseEvent.MOUSE_RELEASED)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.MouseUp;
			else if(e.getID() == MouseEvent.MOUSE_DRAGGED)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.MouseDrag;
			else if(e.getID() == MouseEvent.MOUSE_MOVED)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.MouseMove;
			else if(e.getID() == MouseEvent.MOUSE_WHEEL){
				MouseWheelEvent me = (MouseWheelEvent)e;
				// With Ctrl held the wheel becomes a pinch, otherwise a scroll; a negative
				// rotation gives PinchOut or ScrollUp, and a positive or zero rotation gives
				// PinchIn or ScrollDown.
				if(e.isControlDown()){
					if(me.getWheelRotation() < 0)
						this.actionType = com.torlelin.image.deviceactions.action.ActionType.PinchOut;
					else
						this.actionType = com.torlelin.image.deviceactions.action.ActionType.PinchIn;
				} else {
					if(me.getWheelRotation() < 0)
						this.actionType = com.torlelin.image.deviceactions.action.ActionType.ScrollUp;
					else 
						this.actionType = com.torlelin.image.deviceactions.action.ActionType.ScrollDown;
				}
			}
				
		} else if (e instanceof KeyEvent) {
		
			// A KEY_TYPED of a printable character, or of backspace, counts as text: 'a' or '\b'
			// gives KeyType, while a typed '\n' (a control character) gives nothing. A KEY_PRESSED
			// of a key whose char is unassigned or a control character, such as an arrow key or
			// Enter, gives ActionKey; backspace is excluded here so it arrives only as KeyType.
			if(e.getID() == KeyEvent.KEY_TYPED && (Character.getType(((KeyEvent)e).getKeyChar()) != Character.UNASSIGNED 
					&& Character.getType(((KeyEvent)e).getKeyChar()) != Character.CONTROL || ((KeyEvent)e).getKeyChar() == '\b'))
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.KeyType;
			else if(e.getID() == KeyEvent.KEY_PRESSED && (Character.getType(((KeyEvent)e).getKeyChar()) == Character.UNASSIGNED 
					|| Character.getType(((KeyEvent)e).getKeyChar()) == Character.CONTROL) && ((KeyEvent)e).getKeyCode() != KeyEvent.VK_BACK_SPACE)
				this.actionType = com.torlelin.image.deviceactions.action.ActionType.ActionKey;

		}
			
		com.torlelin.image.deviceactions.action.ActionType temp = com.torlelin.image.deviceactions.action.ActionType.Unknown;
	}

	public final long execute(){
		
		DeviceAction deviceAction = null;
		
		try {
			
			// Each case only builds the action object, and nothing is sent until addNewAction
			// below; ScrollDown maps to PassiveGestureAction and ScrollUp to PassiveTouchAction.
			switch (this.actionType) {
			
				case ActionKey:
				case KeyType:
					deviceAction = new KeyEventAction(this.device, this.event);
					break;
					
				case MouseUp:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new MouseUpAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case MouseDown:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new MouseDownAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case MouseMove:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new MouseMoveAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case MouseDrag:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new MouseDragAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case ScrollDown:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new PassiveGestureAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case ScrollUp:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new PassiveTouchAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case PinchOut:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new PinchOutAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case PinchIn:
					
					if (this.location == null) 
						throw new UnsupportedOperationException("Please call setPoint() to supply action location on device before calling BuildAndExecute()");
					
					deviceAction = new PinchInAction(this.device, (MouseEvent)this.event, this.location);
					break;
					
				case ButtonDown:
					
					if(this.button == null) 
						throw new UnsupportedOperationException("Please call setButton() to supply button String before calling BuildAndExecute()");
					
					deviceAction = new ButtonDownAction(this.device, DeviceKey.valueOf(this.button.name()), this.event);
					break;
					
				case ButtonUp:
					
					if(this.button == null) 
						throw new UnsupportedOperationException("Please call setButton() to supply button String before calling BuildAndExecute()");
					
					deviceAction = new ButtonUpAction(this.device, DeviceKey.valueOf(this.button.name()), this.event);
					break;
					
				// Unknown, and any other type, falls through with deviceAction still null.
				default:
					break;
					
			}			
			
			// The event's hash code works as a once-only mark: a second execute for an event with
			// the same hash returns -1 before anything is added.
			if (this.event != null) {
				
				if (DeviceActionManager.isKeyPressed(this.event.hashCode())) 
					return -1;
				else 
					DeviceActionManager.markKeyPressed(this.event.hashCode());
			}
				
			// This call is also reached for an Unknown type, with deviceAction null.
			DeviceActionManager.INSTANCE.addNewAction(deviceAction);
			
		} catch (Exception e) {
			
			// Catches the missing-location and missing-button exceptions, a failed DeviceKey
			// lookup, and anything thrown while building or adding the action; each one is logged
			// and reported as -1.
			_log.error("", e);
			return -1;
			
		}
		
		// The returned ID comes from the built device action; -1 signals that nothing was built.
		if (deviceAction != null)
			return deviceAction.getID();
		else
			return -1;
	}
}
