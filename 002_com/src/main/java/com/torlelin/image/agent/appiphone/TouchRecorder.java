/*
 * Keeps one shared list of touch events, each stamped with its time in milliseconds since the
 * first event recorded into an empty list. saveEvents writes the list to a file, one toString line
 * per event. replayEvents sends either that list or events read back from a file through an
 * IphoneAgent, keeping the original gaps between events. IPhoneTouchHandler feeds recordEvent.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.image.agent.iphone.IphoneAgent;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class TouchRecorder {

	/**
	 * Created eagerly, so every caller shares one events list.
	 */
	private static TouchRecorder instance = new TouchRecorder();

	public static TouchRecorder getInstance() {
		return instance;
	}

	/**
	 * Holds at most 10000 entries; recordEvent drops the oldest once that limit is passed.
	 */
	public ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();
	/**
	 * Wall-clock time of the first event recorded into an empty list, and -1 before that.
	 */
	private long startTime = -1;

	private TouchRecorder() {
	}

	public final void recordEvent(TouchAction type, Point p) {
		RecordedEvent event = new RecordedEvent();
		event.position = p;
		event.type = type;
		// Example: the first event arrives at wall time 1000 and gets 0; one at 1250 gets 250.
		if (this.events.size() == 0) {
			this.startTime = System.currentTimeMillis();
			event.timestamp = 0;
		} else {
			event.timestamp = System.currentTimeMillis() - this.startTime;
		}
		events.add(event);
		// startTime is not reset after a drop, so the remaining events keep their original
		// offsets.
		if (events.size() > 10000)
			events.remove(0);
	}

	public final void replayEvents(File f, IphoneAgent agent) throws IOException {
		// A null file replays the in-memory list itself, without copying it.
		ArrayList<RecordedEvent> eventsToRun = events;
		if (f != null) {
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line;
			eventsToRun = new ArrayList<RecordedEvent>();
			try {
			while ((line = reader.readLine()) != null) {
				RecordedEvent event = RecordedEvent.parse(line);
				// A line that parses to null is skipped rather than ending the read.
				if (event != null) {
					eventsToRun.add(event);
				}
			}
			} finally {
				reader.close();
			}
		}
		long replayTime = System.currentTimeMillis();
		// Measured from the first event left, as the oldest events may have been dropped.
		long base = eventsToRun.isEmpty() ? 0 : eventsToRun.get(0).timestamp;
		Iterator<RecordedEvent> it = eventsToRun.iterator();
		while (it.hasNext()) {
			RecordedEvent event = it.next();
			// Example: base 0, an event at 500 and 120 ms already spent gives a 380 ms sleep; if
			// replay is running behind, the wait is zero or less and the event is sent at once.
			long waitTime = event.timestamp - base
					- (System.currentTimeMillis() - replayTime);
			if (waitTime > 0) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					// The interrupt flag is restored and the replay stops, so the remaining events
					// are not sent.
					Thread.currentThread().interrupt();
					return;
				}
			}
			System.out.println(event.toString());
			switch(event.type) {
			case TOUCH_DOWN : 
				agent.sendTouchBegin(event.position.x, event.position.y);
				break;
			case TOUCH_MOVE : 
				agent.sendTouchMove(event.position.x, event.position.y);
				break;
			case TOUCH_UP : 
				agent.sendTouchEnd(event.position.x, event.position.y);
				break;
			default : 
				break;
			}
		}
	}

	/**
	 * The file is overwritten; replayEvents passes each of these lines to RecordedEvent.parse.
	 */
	public final void saveEvents(File f) throws IOException {
		FileWriter writer = new FileWriter(f);
		try {
		Iterator<RecordedEvent> it = events.iterator();
		while (it.hasNext()) {
			RecordedEvent event = it.next();
			writer.write(event.toString());
			writer.write("\n");
		}
		} finally {
			writer.close();
		}

	}

}
