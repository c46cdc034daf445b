/*
 * Groups gesture events into one TouchPath per finger and serializes them for iOS. addEvent looks
 * up or creates the finger's path and turns each touch type into path steps. It needs resolved
 * events, since getPosition throws for the others. toJson closes any started path with a touch up
 * before handing the name and paths to ForJson. getMaxOffsetForEventInMs reads the latest step
 * time across all paths.
 */
package com.torlelin.image.agent.commands.multitouch.ios;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.logging.LoggerFactory2;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class IosGestureBuilder {
	protected final Logger _log = LoggerFactory2.getLogger(IosGestureBuilder.class);
	public static final int WAIT_TIME_FOR_CLICK = 100;
	
	private String name;
	private final Map<Integer,TouchPath> paths;
	
	
	private IosGestureBuilder(){
		paths = new HashMap<>();
	}
	
	public static IosGestureBuilder builder(){
		return new IosGestureBuilder();
	}
	
	/**
	 * Creates and stores an empty path the first time a finger id appears; later calls return the
	 * same path.
	 */
	public TouchPath withFinger(int fingerId){
		TouchPath path = paths.get(fingerId);
		if(path==null){
			path = TouchPath.create();
			paths.put(fingerId, path);
		}
		return path;
	}
	
	public IosGestureBuilder addEvent(TouchEvent event){
		_log.debug("iOS - add: "+event);

		TouchPath path = withFinger(event.getFingerId());
		
		switch (event.getTouchType()) {
		case TOUCH_DOWN:{
			Point p = event.getPosition();
			path.addTouchDown(p.x,p.y);
			break;
		}
		case TOUCH_MOVE:{
			Point p = event.getPosition();
			path.addTouchMove(p.x,p.y);
			break;
		}
		case TOUCH_UP:{
			path.addTouchUp();
			break;
		}

		// A click becomes a touch down followed at once by a touch up at the same point and step
		// time.
		case CLICK:{
			Point p = event.getPosition();
			path.addTouchDown(p.x,p.y);
			path.addTouchUp();
			break;
		}
		
		case WAIT:{
			path.addWait(((WaitEvent)event).getWaitTime());
			break;
		}
		
		// Reached for any touch type not handled above.
		default:
			throw new InternalException(null, "Unknown error while constructing gesture.", "UNKNOWN");
		}
		return this;
	}
	
	/**
	 * Rounds each path's last step time up to whole seconds before scaling, e.g. 1.16 s becomes 2
	 * and the result is 2000. With no paths it throws.
	 */
	public int getMaxOffsetForEventInMs(){
		return paths.values().stream()
			.map(TouchPath::getLastStepTimeInSec)
			.map(Math::ceil)
			.map(Double::intValue)
			.max(Integer::compare)
			.orElseThrow(()-> new InternalException(null, "No gesture events present.", "UNKNOWN"))*1000;
	}
	
	public String toJson(){
		// This mutates the paths, so a second call adds nothing more; empty paths get no touch up.
		paths.values().stream()
		.filter(path-> !path.isPathTerminated())
		.filter(path-> path.getPathSize()>0)
		.forEach(path -> {
			_log.debug("Added a missing touch up to path.");
			path.addTouchUp();
		});
		
		return new ForJson(name, new ArrayList<>(paths.values())).toJson();
	}
	
	public IosGestureBuilder setName(String name) {
		this.name = name;
		return this;
	}

	
}
