/*
 * Records one finger's timed touch steps for an iOS gesture and keeps a running clock, in seconds,
 * that stamps each new step. Moves and waits advance the clock, while downs and ups reuse the
 * current time. A touch up ends the path, after which any further add throws. A tiny extra move is
 * inserted after a touch down, so a following move or wait starts from a point shifted by one
 * pixel.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.logging.LoggerFactory2;

import java.awt.Point;
import java.util.ArrayDeque;

import org.apache.log4j.Logger;

public class TouchPath {
	private Logger log = LoggerFactory2.getLogger(TouchPath.class);

	public static final String ERROR_NO_EVENT_ALLOWED_AFTER_TOUCH_UP = "Failed to build touch path - can't add touch events after touch up";
	public static final int MINIMAL_TIME_BETWEEN_TOUCH_EVENTS = 10;
	/**
	 * Fifteen times the minimal gap, so each move takes 150 ms.
	 */
	public static final int DURATION_FOR_MOVE = MINIMAL_TIME_BETWEEN_TOUCH_EVENTS*15;
	
	/**
	 * Shared clock for all steps; it starts at 0 and only grows, because negative waits are
	 * rejected.
	 */
	private transient double lastStepTimeInSec = 0;
	/**
	 * Once set by a wait right after a touch down, later moves skip their tiny extra move; it is
	 * never reset.
	 */
	private transient boolean waitWasAddedAfterTouchDown = false; 
	ArrayDeque<TouchStep> steps;
	
	private TouchPath() {
		steps = new ArrayDeque<>();
	}
	
	public static TouchPath create(){
		return new TouchPath();
	}
	
	public double getLastStepTimeInSec(){
		return lastStepTimeInSec;
	}
	
	public int getPathSize(){
		return steps.size();
	}
	
	public TouchPath addTouchDown(int x, int y){
		verifyPathNotTerminated();

		steps.add(TouchStep.createTouchDown(x,y,lastStepTimeInSec));
		
		return this;
	}
	
	/**
	 * E.g. a down at time 0 followed by a move: the clock goes to 0.01 for a tiny move to the
	 * point plus one, then to 0.16 for the real move.
	 */
	public TouchPath addTouchMove(int x, int y){
		verifyPathNotTerminated();

		if(!waitWasAddedAfterTouchDown && isLastStepTouchDown()){ // insert a tiny move right after the touch down
			log.trace("Adding a tiny move between touch down and move, with duration of "+MINIMAL_TIME_BETWEEN_TOUCH_EVENTS+"ms.");
			incrementLastStepTime(MINIMAL_TIME_BETWEEN_TOUCH_EVENTS);
			addMoveToPointNearLastTouchPoint();
		}
		incrementLastStepTime(DURATION_FOR_MOVE);
		steps.add(TouchStep.createTouchMove(x,y,lastStepTimeInSec));

		
		return this;
	}
	
	
	public TouchPath addTouchUp(int x, int y){
		verifyPathNotTerminated();

		steps.add(TouchStep.createTouchUp(x,y,lastStepTimeInSec));
		
		return this;
	}

	/**
	 * Reuses the last step's point, so an up lands where the finger last was; on an empty path
	 * this throws an InternalException.
	 */
	public TouchPath addTouchUp(){
		Point lastTouchPoint = getLastTouchPoint();
		addTouchUp(lastTouchPoint.x,lastTouchPoint.y);
		return this;
	}
	
	/**
	 * E.g. a down at 0 followed by a wait of 500 gives a tiny move at 0.5 and leaves the clock at
	 * 1.5. A wait after any other step only advances the clock and adds no step.
	 */
	public TouchPath addWait(int millisToWait){
		if (millisToWait < 0) {throw new IllegalArgumentException("Wait time must be non-negative. Time was "+ millisToWait);}
		verifyPathNotTerminated();

		incrementLastStepTime(millisToWait);
		if(!steps.isEmpty() && isLastStepTouchDown()){  // a wait right after touch down gets a tiny move and one extra second
			log.trace("Wait added after touch down - duration "+millisToWait+"ms.");
			addMoveToPointNearLastTouchPoint();
			lastStepTimeInSec += 1;
			
			waitWasAddedAfterTouchDown = true;
		}

		
		return this;
	}
	
	/**
	 * Converts milliseconds to seconds, e.g. 150 becomes 0.15.
	 */
	private void incrementLastStepTime(int millisToWait) {lastStepTimeInSec += millisToWait / 1000.0;}
	
	private void addMoveToPointNearLastTouchPoint() {
		Point pointNearLastTouchPoint = getPointNearLastTouchPoint();
		steps.add(TouchStep.createTouchMove(pointNearLastTouchPoint.x, pointNearLastTouchPoint.y, lastStepTimeInSec));
	}

	private boolean isLastStepTouchDown() {
		return !steps.isEmpty() && steps.getLast().getTouchType().equals(TouchStep.TouchType.TOUCH_DOWN);
	}

	public boolean isPathTerminated(){
		return !steps.isEmpty() && steps.getLast().getTouchType().equals(TouchStep.TouchType.TOUCH_UP);	
	}
	
	private void verifyPathNotTerminated(){

		if(isPathTerminated()) throw new IllegalStateException(ERROR_NO_EVENT_ALLOWED_AFTER_TOUCH_UP);
	}
	
	/**
	 * getLast throws on an empty deque, and that exception is wrapped here.
	 */
	private Point getLastTouchPoint(){
		int x=0,y=0;
		try{
			x = steps.getLast().getX();
			y = steps.getLast().getY();
		}catch(Exception e){
			throw new InternalException(e, "No touch down prior to touch up", "No last point");
		}
		return new Point(x,y);
	}
	
	/**
	 * Offsets by one pixel on each axis, e.g. 200,300 gives 201,301.
	 */
	private Point getPointNearLastTouchPoint(){
		Point lastTouchPoint = getLastTouchPoint();
		return new Point(lastTouchPoint.x+1, lastTouchPoint.y+1);
	}

	@Override
	public String toString() {
		return "Touch path with paths: "+steps;
	}
}
