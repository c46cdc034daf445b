/*
 * Carries the parameters of one device command, mostly as strings, with constructors that fill
 * only the fields a given command uses and a reflective toString that lists the fields that are
 * set.
 */
package com.torlelin.image.agent.wp;

import java.awt.Point;
import java.lang.reflect.Field;

public class WPCommandData {

	public Point screenCoordinates;
	String flickLength;
	public Point startPoint;
	public Point endPoint;
	String flickDirection;
	String keys;
	String durationInMilliseconds;
	String text;
	public String query;
	public String x;
	public String y;
	public String value;
	public String property;
	public String newValue;
	public String isVisible;
	public String isClick;
	public String CacheClear;
	public String CookiesClear;
	public String supportedOrientations;
	public String itemQuery;
	public String index;
	public String script;
	public String name;
	public String eventName;
	public String button;

	public String scrollX;
	public String scrollY;

	public String scrollOffsetX;
	public String scrollOffsetY;

	public String samplesFrequency;
	public String samplesCount;

	public String[] arguments;

	public WPCommandData() {
		super();
	}

	public WPCommandData(String query) {
		this(query, null);
	}

	/**
	 * value and newValue both receive the same string.
	 */
	public WPCommandData(String query, String value) {
		super();
		this.query = query;
		this.value = value;
		this.newValue = value;
	}

	public WPCommandData(int x, int y) {
		super();
		this.x = String.valueOf(x);
		this.y = String.valueOf(y);
	}

	public WPCommandData(Point screenCoordinates) {
		super();
		this.screenCoordinates = screenCoordinates;
	}

	public WPCommandData(Point startPoint, Point endPoint) {
		super();
		this.startPoint = startPoint;
		this.endPoint = endPoint;
	}

	@Override
	public String toString() {
		String delimiter = "{";
		StringBuilder sb = new StringBuilder();
		// getFields returns only public fields, so package-private ones such as keys or text never
		// appear, and the order of the fields is not guaranteed.
		for (Field field : getClass().getFields()) {
			try {
				Object value = field.get(this);
				// Null fields are skipped, so new WPCommandData("btn") prints {query=btn}, and an
				// object with no public field set prints an empty string rather than braces.
				if (value != null) {
					sb.append(delimiter).append(field.getName()).append('=').append(value.toString());
					delimiter = ",";
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		String s = sb.toString();
		if (s.isEmpty()) {
			s = "";
		} else {
			s += '}';
		}
		return s;
	}

}
