/*
 * Holds one recorded touch (a timestamp, a screen point and a TouchAction) and converts it to and
 * from the comma line "timestamp,x,y,NAME".
 */
package com.torlelin.image.agent.appiphone;

import java.awt.Point;

final class RecordedEvent {
	public long timestamp;
	public Point position;
	public TouchAction type;
	
	public RecordedEvent() {
		position = null;
		type = null;
	}
	
	@Override
	public final String toString() {
		// Needs position and type to be set; the default constructor leaves both null.
		final StringBuffer temp = new StringBuffer();
		
		temp.append(timestamp);
		temp.append(",");
		temp.append(position.x);
		temp.append(",");
		temp.append(position.y);
		temp.append(",");
		temp.append(type.name());
		
		return temp.toString();
	}
	
	public static RecordedEvent parse(final String str) {
		final String[] values = str.split(",");
		
		// Exactly four fields are needed. "5,1,2" splits into three and returns null, and a bad
		// number or unknown constant is caught below and also gives null.
		if (values.length != 4) {
			System.out.println("Failed to analyze line: " + str);
			return null;
		}
		
		try {
			final RecordedEvent res = new RecordedEvent();
			
			res.timestamp = Long.valueOf(values[0]);
			res.position = new Point(Integer.parseInt(values[1]), Integer.parseInt(values[2]));
			res.type = TouchAction.valueOf(values[3]);
			
			return res;
		} catch (final Exception e) {
			System.err.println("Fial to process line: " + str);
			e.printStackTrace();
		}
		
		return null;
	}
}
