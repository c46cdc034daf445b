package com.torlelin.image.agent.appiphone.uinative;

import java.util.LinkedHashMap;

/**
 * A command for the native app: its fields by name, in the order given, sent as one JSON object.
 */
public class MapCommand extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;
}
