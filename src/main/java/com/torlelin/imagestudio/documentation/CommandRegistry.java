package com.torlelin.imagestudio.documentation;

import com.torlelin.image.ControllerInterface;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The documentation of the commands that a controller runs: each public method of
 * ControllerInterface, by name, one entry per overload, with its parameters in order.
 */
public class CommandRegistry {

	private static final CommandRegistry instance = new CommandRegistry();

	private final Map<String, List<MethodDocumentation>> methods = new HashMap<>();

	private CommandRegistry() {
		for (Method method : ControllerInterface.class.getMethods()) {
			if (Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			List<StepInfo> parameters = new ArrayList<>();
			for (Parameter parameter : method.getParameters()) {
				parameters.add(new StepInfo(parameter.getName(), parameter.getType().getSimpleName(), null));
			}
			methods.computeIfAbsent(method.getName(), name -> new ArrayList<>())
					.add(new MethodDocumentation(method.getName(), null, parameters));
		}
	}

	public static CommandRegistry getInstance() {
		return instance;
	}

	/**
	 * The overloads of the named command, or null when no command has that name.
	 */
	public List<MethodDocumentation> findMethods(String name) {
		return methods.get(name);
	}
}
