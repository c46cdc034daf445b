/*
 * Turns the points produced by a LinearInterpolator into one monkey touch gesture: start presses
 * down, each step moves the touch, and end lifts it. Sleeps between events pace the gesture. I/O
 * failures are logged instead of thrown, so an interpolation run always continues to its end
 * point.
 */
package com.torlelin.image.agent.android.adb.screen.injector;

import com.android.monkeyrunner.MonkeyManager;
import com.android.monkeyrunner.adb.LinearInterpolator.Callback;
import com.android.monkeyrunner.adb.LinearInterpolator.Point;
import com.torlelin.logging.LoggerFactory;

import java.io.IOException;

class DragCallback implements  Callback{
	final MonkeyManager monkeyManager;
	final long iterationTime;
	final int pressDelay;
	final MonkeyInjector injector;
	DragCallback(
			MonkeyInjector injector,
			MonkeyManager monkeyManager,
			long iterationTime,
			int pressDelay){
		this.injector=injector;
		this.monkeyManager=monkeyManager;
		this.iterationTime=iterationTime;
		this.pressDelay=pressDelay;
	}

	@Override
	public void step(Point point) {
		try {
			monkeyManager.touchMove(point.getX(), point.getY());
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).error(
					"Error sending drag start event", e);
		}
		// Sleep for a bit to let the drag take
		try {
			// An interrupt is swallowed here, so the gesture keeps going even if the thread is
			// asked to stop.
			Thread.sleep(iterationTime);
		} catch (InterruptedException e) {
		}		
	}

	
	/**
	 * Touches down and holds for pressDelay ms, then moves to the same point so the gesture is
	 * already a drag before any step arrives. The sleep afterwards matches the pacing used by
	 * step.
	 */
	public void start(Point point) {
		try {
			monkeyManager.touchDown(point.getX(), point.getY());
			try {
				Thread.sleep(pressDelay);
			} catch (Exception e) {
			}
			monkeyManager.touchMove(point.getX(), point.getY());
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).error(
					"Error sending drag start event", e);
		}
		// Sleep for a bit to let the drag take
		try {
			Thread.sleep(iterationTime);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Moves to the final point and waits pressDelay ms before lifting, so the last position is
	 * reached before touchUp. Unlike start and step, no sleep follows.
	 */
	public void end(Point point) {
		try {
			monkeyManager.touchMove(point.getX(), point.getY());
			try {
				Thread.sleep(pressDelay);
			} catch (Exception e) {
			}
			monkeyManager.touchUp(point.getX(), point.getY());
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass()).error(
					"Error sending drag end event", e);
		}
	}
}
