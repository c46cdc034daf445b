/*
 * Records touch actions with their positions and millisecond offsets into one process-wide list,
 * and replays them to a TouchHandler with the same spacing. Offsets count from the first event
 * recorded after the list was last empty. Replay takes either that in-memory list or events read
 * from a file. Each file line is the comma form RecordedEvent writes and parses, so saveToFile
 * output can be fed back in.
 */
package com.torlelin.image.agent.appiphone;

import com.torlelin.image.agent.iphone.TouchHandler;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TouchRecorder {

    private static TouchRecorder instance = new TouchRecorder();

    public static TouchRecorder getInstance() {
        return instance;
    }

    private ArrayList<RecordedEvent> events = new ArrayList<RecordedEvent>();
    private long startTime = -1;

    private TouchRecorder() {
    }

    public void startRecording() {
        // A new list makes the next recordEvent see size 0 and reset startTime.
        events = new ArrayList<RecordedEvent>();
    }

    public void recordEvent(final TouchAction kvc, Point coorPoint) {
        RecordedEvent re = new RecordedEvent();
        re.position = coorPoint;
        re.type = kvc;

        if (events.size() == 0) {
            startTime = System.currentTimeMillis();
            re.timestamp = 0;
        } else {
            // Example: the first event at wall time 1000 and this one at 1250 give a stored offset
            // of 250.
            re.timestamp = System.currentTimeMillis() - startTime;
        }

        events.add(re);
        // After trimming, startTime still points at the dropped first event. Replay measures from
        // the first event it has left, so it does not wait for the dropped span.
        if (events.size() > 10000) events.remove(0);
    }

    public void replay(File f, TouchHandler he) throws IOException {
        ArrayList<RecordedEvent> events = null;

        if (f != null) events = loadFromFile(f);
        else events = this.events;

        long time = System.currentTimeMillis();
        // Offsets are taken relative to the first event, so replay starts without waiting even
        // when that event's offset is not 0.
        long base = events.isEmpty() ? 0 : events.get(0).timestamp;
        for (RecordedEvent re : events) {
            // Target offset minus time already spent: events at 0 and 300, with 20 ms spent
            // dispatching the first, give a 280 ms sleep; a late event gets a negative delta and
            // fires at once.
            long delta = re.timestamp - base - (System.currentTimeMillis() - time);
            // An interrupted wait stops the replay.
            if (delta > 0) try {
                Thread.sleep(delta);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
                return;
            }

            System.out.println(re.toString());
            switch (re.type) {
                case TOUCH_DOWN:
                    he.touchDown(re.position.x, re.position.y);
                    break;
                case TOUCH_UP:
                    he.touchUp(re.position.x, re.position.y);
                    break;
                case TOUCH_MOVE:
                    he.touchMove(re.position.x, re.position.y);
                    break;
                default:
                    break;
            }


        }
    }

    public void saveToFile(File f) throws IOException {
        FileWriter fw = new FileWriter(f);
        try {
            for (RecordedEvent re : events) {
                fw.write(re.toString());
                fw.write("\n");
            }
        } finally {
            fw.close();
        }
    }

    /**
     * Lines that parse rejects are dropped, so one bad line does not stop the load.
     */
    private static ArrayList<RecordedEvent> loadFromFile(File f) throws IOException {
        final BufferedReader br = new BufferedReader(new FileReader(f));
        String line = null;
        final ArrayList<RecordedEvent> eventList = new ArrayList<RecordedEvent>();
        try {
            while ((line = br.readLine()) != null) {
                RecordedEvent event = RecordedEvent.parse(line);
                if (event != null) eventList.add(event);
            }
        } finally {
            br.close();
        }
        return eventList;
    }

}
