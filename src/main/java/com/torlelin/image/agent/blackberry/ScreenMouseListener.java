/*
 * Turns mouse input on the mirrored screen into touch, swipe and scroll commands. A press records
 * the start point and clears swipePending, and any drag sets it. The release then sends either one
 * swipe from start to end, or fingerDown and click at the start followed by unclick and fingerUp
 * at the end. Presses and releases are ignored in hierarchy mode, and every handler does nothing
 * while the window has no device.
 */
package com.torlelin.image.agent.blackberry;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

class ScreenMouseListener extends MouseAdapter {

	final DeviceWindow deviceWindow;
	
	/**
	 * Cleared by mousePressed and set by mouseDragged, so at release it is true only when the
	 * mouse moved while held.
	 */
	boolean swipePending = true;
	/**
	 * Point from the last press, used both as the swipe start and for the tap's down events.
	 */
	Point startPoint = null;

	ScreenMouseListener(DeviceWindow i) {
		this.deviceWindow = i;
	}

	@Override
	public void mouseDragged(MouseEvent e) {

		if (this.deviceWindow.device == null)
			return;

		try {
			swipePending = true;
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		if (this.deviceWindow.jp.isHierarcyMode()){
			return; 
		}
		if (this.deviceWindow.device == null)
			return;
		
		startPoint = deviceWindow.jp.getRawPoint(e.getPoint());
		// Only a drag after this press makes the release a swipe.
		swipePending = false;
	}
	@Override
	public void mouseReleased(MouseEvent e) {
		if (this.deviceWindow.jp.isHierarcyMode()){
			return; 
		}

		if (this.deviceWindow.device == null)
			return;

		try {
			Point endPoint = this.deviceWindow.jp.getRawPoint(e.getPoint());
			// Any drag between press and release, however short, makes a swipe: raw points (10,20)
			// at press and (10,200) at release give swipe(10, 20, 10, 200).
			if (swipePending) {
				swipePending = false;
				this.deviceWindow.device.getInputController().swipe(startPoint.x, startPoint.y,
						endPoint.x, endPoint.y);
			} else {
				try{
					deviceWindow.device.getInputController().sendTouchEvent("fingerDown", startPoint.x, startPoint.y);
					deviceWindow.device.getInputController().sendTouchEvent("click", startPoint.x, startPoint.y);
				}catch(Exception ex) {
					throw new RuntimeException(ex);
				}
				System.out.println("" +endPoint);
				deviceWindow.device.getInputController().sendTouchEvent("unclick", endPoint.x, endPoint.y);
				deviceWindow.device.getInputController().sendTouchEvent("fingerUp", endPoint.x, endPoint.y);

			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Each wheel event is reported to the screen listener as one up or down key, up for negative
	 * rotation, and sent as a vertical scroll by the raw rotation; rotation -2 reports VK_UP once
	 * and scrolls (0, -2).
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		if (this.deviceWindow.device == null)
			return;
		int flags = this.deviceWindow.device.getInputController().getModifierFlags(e);
		if (this.deviceWindow.screenListener != null) {
			int code = KeyEvent.VK_DOWN;
			if (e.getWheelRotation() < 0){
				code = KeyEvent.VK_UP;
			}
			this.deviceWindow.screenListener.onKeyTyped(code, new String(new char[] {}));
		}
		this.deviceWindow.device.getInputController().scroll(0, e.getWheelRotation(), flags);
	}
}
