package imagestudio.scriptbuilder;

import com.torlelin.image.agent.Controller;
import com.torlelin.image.agent.ElementType2;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The commands a script step can run: every public Controller method that answers with a
 * response map, one entry per overload (most parameters first). A parameter named zone is a
 * ZONE, one named element an ELEMENT, int and boolean ones INTEGER and BOOLEAN, the rest STRING.
 * Commands that read something (get..., is..., elementGet..., find...) give their value under
 * "text", the others only their status.
 */
public final class CommandCatalog {
	private static final CommandCatalog instance = new CommandCatalog();

	private final Map<String, List<ScriptStep>> commands = new LinkedHashMap<>();

	private CommandCatalog() {
		for (Method method : Controller.class.getMethods()) {
			if (Modifier.isStatic(method.getModifiers()) || !Map.class.isAssignableFrom(method.getReturnType())) {
				continue;
			}
			ScriptStep command = new ScriptStep(method.getName());
			boolean hasZone = false;
			boolean hasElement = false;
			Parameter[] parameters = method.getParameters();
			for (int i = 0; i < parameters.length; i++) {
				String name = nameOf(parameters, i);
				ParameterType type = typeOf(parameters[i].getType(), name);
				hasZone |= type == ParameterType.ZONE;
				hasElement |= type == ParameterType.ELEMENT;
				command.parameters.add(new ScriptParameter(name, type, null));
			}
			if (hasZone && hasElement) {
				command.type = ElementType2.ELEMENT;
			}
			String name = method.getName();
			if (name.startsWith("get") || name.startsWith("is") || name.startsWith("elementGet") || name.startsWith("find")) {
				command.resultMode = ResultMode.VALUE;
				command.returnKey = "text";
			}
			commands.computeIfAbsent(name, key -> new ArrayList<>()).add(command);
		}
		for (List<ScriptStep> overloads : commands.values()) {
			overloads.sort((a, b) -> b.parameters.size() - a.parameters.size());
		}
	}

	/**
	 * The parameter's name as compiled; without parameter names in the class file, the element
	 * commands' leading (String, String, int) parameters are zone, element and index, the others
	 * arg0, arg1...
	 */
	private static String nameOf(Parameter[] parameters, int i) {
		if (parameters[i].isNamePresent()) {
			return parameters[i].getName();
		}
		if (i < 3 && parameters.length >= 3 && parameters[0].getType() == String.class && parameters[1].getType() == String.class
				&& (parameters[2].getType() == int.class || parameters[2].getType() == Integer.class)) {
			return new String[] { "zone", "element", "index" }[i];
		}
		return "arg" + i;
	}

	private static ParameterType typeOf(Class<?> type, String name) {
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
			return ParameterType.INTEGER;
		}
		if (type == boolean.class || type == Boolean.class) {
			return ParameterType.BOOLEAN;
		}
		if (type == String.class && "zone".equalsIgnoreCase(name)) {
			return ParameterType.ZONE;
		}
		if (type == String.class && "element".equalsIgnoreCase(name)) {
			return ParameterType.ELEMENT;
		}
		return ParameterType.STRING;
	}

	public static CommandCatalog getInstance() {
		return instance;
	}

	/**
	 * Every overload of the named command; empty when there is none.
	 */
	public List<ScriptStep> findByName(String name) {
		List<ScriptStep> overloads = commands.get(name);
		return overloads == null ? Collections.<ScriptStep>emptyList() : Collections.unmodifiableList(overloads);
	}

	/**
	 * The fullest overload of the named command, or null.
	 */
	public ScriptStep findStep(String name) {
		List<ScriptStep> overloads = commands.get(name);
		return overloads == null ? null : overloads.get(0);
	}

	public boolean isKnownCommand(String name) {
		return name != null && commands.containsKey(name);
	}

	/**
	 * Every catalog command runs through the agent's device session.
	 */
	public boolean requiresAgent(String name) {
		return isKnownCommand(name);
	}

	/**
	 * Shows the open scenario again after its steps were changed.
	 */
	public void refreshView() {
		ScenarioUpdater.getInstance().fireTableDataChanged();
	}
}
