package com.torlelin.recorder;

import com.torlelin.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Collects UI events and fills in missing mouse coordinates with the last known position.
 */
public final class EventCollector implements RecordingListener {
	ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();
	private int currentMouseX = -1;
	private int currentMouseY = -1;
	private int screenCount = 0;

	@Override
	public void onRecord(RecordedEvent event) {
		// On a click, the session's pending events are appended before the click itself, so they
		// precede it in the list.
		if (event.eventType.equals(EventType.MouseClicked)) {
			RecordedEvent[] data = event.session.drainRecords();
			this.screenCount += data.length;
			LoggerFactory.getLogger(this.getClass()).debug("#### ADD DATA #### Current screen count: " + this.screenCount + " Data: " + data.length);
			Collections.addAll(this.events, data);
		}

		// -1 marks a missing coordinate; it is replaced with the last known one, which stays -1
		// until some event carries a value.
		if (event.x != -1) {
			this.currentMouseX = event.x;
		} else {
			event.x = this.currentMouseX;
		}

		if (event.y != -1) {
			this.currentMouseY = event.y;
		} else {
			event.y = this.currentMouseY;
		}

		this.events.add(event);
	}

	/**
	 * The recorded events sorted by time; the collector starts a new list, so the returned array
	 * is the only holder of these events.
	 */
	public RecordedEvent[] getEvents() {
		RecordedEvent[] result = this.events.toArray(new RecordedEvent[0]);
		Arrays.sort(result, new TimeComparator(this));
		this.events = new ArrayList<RecordedEvent>();
		return result;
	}
}
