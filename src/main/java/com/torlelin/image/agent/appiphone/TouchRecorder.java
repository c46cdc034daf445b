/*
 * Singleton that keeps a list of touch events timed from the first one, and can save them as text,
 * load them back, and replay them on a SocketDeviceBase with the recorded spacing. recordEvent
 * fills the list, startRecording empties it, and replayEvents uses either that list or a loaded
 * file.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.image.agent.iphone.SocketDeviceBase;
import com.torlelin.utils.Waiter;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TouchRecorder {
	private static TouchRecorder INSTANCE = new TouchRecorder();

	public static TouchRecorder getInstance() {
		return INSTANCE;
	}
	
	private ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();
	private long startTime = -1;
	
	private TouchRecorder(){
	}
	
	/**
	 * startTime is left as is; the next recorded event resets it because the list is then empty.
	 */
	public void startRecording() {
		events = new ArrayList<RecordedEvent>();
	}
	
	public void recordEvent(TouchAction type, Point point) {
		RecordedEvent e = new RecordedEvent();
		e.position = point;
		e.type = type;
		// The first event defines time zero; later ones store milliseconds since it.
		if (events.size() == 0) {
			startTime = System.currentTimeMillis();
			e.timestamp = 0;
		} else {
			e.timestamp = System.currentTimeMillis() - startTime;
		}
		events.add(e);
		// Keeps the newest 10000 events. Dropped events do not shift the stored times; replay
		// measures from the first remaining event.
		if (events.size() > 10000) {
			events.remove(0);
		}
	}
	
	public void replayEvents(File file, SocketDeviceBase sd) throws IOException {
		ArrayList<RecordedEvent> list = null;
		if (file != null) {
			list = loadEvents(file); 
		} else {
			list = this.events;
		}
		// Each wait is the event's offset from the first event minus the time already spent, so
		// slow device calls are absorbed: an event at offset 100 reached 30 ms into replay waits
		// 70 ms, and a late event runs at once.
		long startTime = System.currentTimeMillis();
		long base = list.isEmpty() ? 0 : list.get(0).timestamp;
		for(RecordedEvent e : list) {
			long delay = e.timestamp - base - (System.currentTimeMillis() - startTime);
			if (delay > 0) {
				Waiter.sleep(delay);
			}
			System.out.println(e.toString());
			switch (e.type) {
			case TOUCH_DOWN:
				sd.pressAt(e.position.x, e.position.y);
				break;
			case TOUCH_MOVE:
				sd.moveTo(e.position.x, e.position.y);
				break;
			case TOUCH_UP:
				sd.releaseAt(e.position.x, e.position.y);
				break;
			}
		}
	}

	/**
	 * One event per line via toString. loadEvents reads lines back with parse and skips those
	 * that return null.
	 */
	public void saveEvents(File file) throws IOException {
		try (FileWriter fw = new FileWriter(file) ) {
			for(RecordedEvent e : this.events) {
				fw.write(e.toString());
				fw.write("\n");
			}
		} 
	}

	private static ArrayList<RecordedEvent> loadEvents(File file) throws IOException {
		ArrayList<RecordedEvent> ret = new ArrayList<RecordedEvent>(); 
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			String line;
			while ((line = reader.readLine()) != null) {
				RecordedEvent e = RecordedEvent.parse(line);
				if (e != null) {
					ret.add(e);
				}
			}
		} 
		return ret;
	}
}
