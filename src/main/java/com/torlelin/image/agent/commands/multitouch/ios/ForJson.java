package com.torlelin.image.agent.commands.multitouch.ios;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The gesture command sent to the XCAutomation agent: one list of timed steps per finger.
 */
class ForJson {

	private final String command = "gesture";
	private final String name;
	private final List<List<TouchStep>> paths;

	ForJson(String name, List<TouchPath> paths) {
		this.name = name;
		this.paths = paths.stream().map(path -> new ArrayList<>(path.steps)).collect(Collectors.toList());
	}

	String toJson() {
		return new Gson().toJson(this);
	}
}
