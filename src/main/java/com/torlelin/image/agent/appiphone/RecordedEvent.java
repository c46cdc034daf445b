/*
 * One recorded touch: position, action and millisecond offset, written and read as
 * timestamp,x,y,ACTION.
 */
package com.torlelin.image.agent.appiphone;

import java.awt.Point;

class RecordedEvent {
    public Point position = null;
    public TouchAction type = null;
    public long timestamp;

    @Override
    public String toString() {
        // Needs position and type set; an example output is 250,120,480,TOUCH_DOWN.
        StringBuffer sb = new StringBuffer();
        sb.append(timestamp);
        sb.append(",");
        sb.append(position.x);
        sb.append(",");
        sb.append(position.y);
        sb.append(",");
        sb.append(type.name());
        return sb.toString();
    }

    public static RecordedEvent parse(String line) {
        String[] tokens = line.split(",");
        // Exactly four tokens are required; a wrong count, a bad number or an unknown action name
        // prints a message and returns null.
        if (tokens.length != 4) {
            System.out.println("Failed to analyze line: " + line);
            return null;
        }

        try {
            RecordedEvent re = new RecordedEvent();
            re.timestamp = Long.valueOf(tokens[0]);
            re.position = new Point(Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]));
            // TouchAction.valueOf is case-sensitive, so the name must match exactly as name()
            // wrote it.
            re.type = TouchAction.valueOf(tokens[3]);

            return re;
        } catch (Exception e) {
            System.err.println("Fial to process line: " + line);
            e.printStackTrace();
        }

        return null;
    }

}
