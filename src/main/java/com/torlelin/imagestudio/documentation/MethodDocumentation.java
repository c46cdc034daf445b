package com.torlelin.imagestudio.documentation;

import java.util.List;

/**
 * The documentation of one command (one overload): its name, description and parameters in
 * order.
 */
public class MethodDocumentation {

	private final String name;
	private final String description;
	private final List<StepInfo> parameters;

	public MethodDocumentation(String name, String description, List<StepInfo> parameters) {
		this.name = name;
		this.description = description;
		this.parameters = parameters;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<StepInfo> getParameters() {
		return parameters;
	}
}
