/*
 * Holds a named, ordered list of touch events for one multi-touch gesture and turns them into
 * concrete coordinates. Events are appended through addEvent or addSwipe. resolveEvents maps each
 * event that needs a position to a CoordinateEvent via the resolver. hasWebZoneEvent runs the
 * stored WebZoneVisitor over the list. isMultiTouchCommand matches command names against a fixed
 * set, ignoring case.
 */
package com.torlelin.image.agent.commands.multitouch.gesture;

import com.torlelin.image.agent.R;
import com.torlelin.image.agent.commands.multitouch.gesture.event.CoordinateEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.IndependentEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.TouchEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.WaitEvent;
import com.torlelin.image.agent.commands.multitouch.gesture.event.visitor.WebZoneVisitor;
import com.torlelin.logging.LoggerFactory2;
import com.torlelin.ui.element.FiniteLine;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class Gesture {
	private static final Logger _log = LoggerFactory2.getLogger(Gesture.class);
	public static final int MIN_SWIPE_TIME_MS = 50;

	private final String name;
	private final List<TouchEvent> events;
	private final WebZoneVisitor webZoneChecker;

	/**
	 * The list is stored as given, so addEvent appends to the caller's list.
	 */
	public Gesture(String gestureName, List<TouchEvent> events, WebZoneVisitor webZoneChecker) {
		name = gestureName;
		this.events = events;
		this.webZoneChecker = webZoneChecker;
	}

	public Gesture(String gestureName) {
		this(gestureName, new ArrayList<>(), new WebZoneVisitor());
	}

	public String getName() {
		return name;
	}

	public void addEvent(TouchEvent event) {
		events.add(event);
	}

	/**
	 * Builds a new list in the original order. Coordinate-independent events such as waits and
	 * touch ups pass through unchanged, because IndependentEvent.resolvePosition would throw for
	 * them.
	 */
	public List<TouchEvent> resolveEvents(R resolver) {
		return events.stream()
				.map(event -> {
					if (event.isCoordinateIndependent()) {
						return event;
					} else {
						return event.resolvePosition(resolver);
					}
				})
				.collect(Collectors.toList());
	}

	/**
	 * True as soon as any event's visitor result is TRUE; with the default visitor only element
	 * events in the web zone count, and an empty list gives false.
	 */
	public boolean hasWebZoneEvent() {
		return events.stream()
				.filter(event -> (Boolean) event.accept(webZoneChecker))
				.findAny()
				.isPresent();
	}

	/**
	 * Adds four events for one finger: down at the line start, a wait, a move to the line end,
	 * then up at the last position. A swipe time of 20 is raised to 50 before the wait is added.
	 */
	public void addSwipe(int swipeTime, int fingerId, FiniteLine line) {
		if(swipeTime<MIN_SWIPE_TIME_MS){
			_log.debug("Increasing swipe time to minimal swipe time of "+MIN_SWIPE_TIME_MS+"ms.");
			swipeTime = MIN_SWIPE_TIME_MS;
		}
		addEvent(new CoordinateEvent(line.getStart().x, line.getStart().y, fingerId, TouchType.TOUCH_DOWN));
		addEvent(new WaitEvent(fingerId, swipeTime));
		addEvent(new CoordinateEvent(line.getEnd().x, line.getEnd().y, fingerId, TouchType.TOUCH_MOVE));
		addEvent(new IndependentEvent(fingerId, TouchType.TOUCH_UP));
	}

	/**
	 * Stored lower-cased so the lookup ignores case, e.g. MultiSwipe matches multiSwipe.
	 */
	private static final Set<String> MULTI_TOUCH_COMMANDS = Stream.of(
			"startMultiGesture",
			"performMultiGesture",
			"multiTouchDown",
			"multiTouchDownCoordinate",
			"multiTouchMove",
			"multiTouchMoveCoordinate",
			"multiTouchUp",
			"multiClick",
			"multiClickOffset",
			"multiClickCoordinate",
			"multiSwipe",
			"multiWait").map(s -> s.toLowerCase()).collect(Collectors.toSet());
	public static boolean isMultiTouchCommand(String command){
		return MULTI_TOUCH_COMMANDS
				.contains(command.toLowerCase());
	}
}
