package com.torlelin.image.agent.appium.backend.commands.browser;

import com.torlelin.image.ControllerInterface;
import com.torlelin.image.agent.appium.backend.commands.CommandReporter;
import com.torlelin.image.agent.appium.backend.commands.ControllerProxy;
import com.torlelin.image.agent.appium.backend.errors.STAppiumException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;

/**
 * The "client" object of "client:" scripts: each member is a command of the controller, called
 * with the script's arguments through the controller proxy, so that a failed command fails the
 * script and a command's result carries its name and arguments for the step report that the
 * execute-script command writes.
 */
public class AppiumScriptClient extends AbstractJSObject {

	private final ControllerInterface controller;

	/**
	 * The step report is left to the execute-script command's reporter, which names the step after
	 * the command that the script ran.
	 */
	public AppiumScriptClient(ControllerInterface controller, Optional<CommandReporter> reporter) {
		this.controller = ControllerProxy.createProxy(controller);
	}

	@Override
	public boolean hasMember(String name) {
		return !commands(name).isEmpty();
	}

	@Override
	public Object getMember(String name) {
		final List<Method> commands = commands(name);
		if (commands.isEmpty()) {
			return null;
		}
		return new AbstractJSObject() {
			@Override
			public boolean isFunction() {
				return true;
			}

			@Override
			public Object call(Object thiz, Object... args) {
				return run(name, commands, args == null ? new Object[0] : args);
			}
		};
	}

	private static List<Method> commands(String name) {
		return Arrays.stream(ControllerInterface.class.getMethods())
				.filter(m -> m.getName().equals(name))
				.collect(Collectors.toList());
	}

	private Object run(String name, List<Method> commands, Object[] args) {
		for (Method command : commands) {
			if (command.getParameterCount() != args.length) {
				continue;
			}
			Object[] converted = convert(command.getParameterTypes(), args);
			if (converted == null) {
				continue;
			}
			try {
				return command.invoke(controller, converted);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getTargetException();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw STAppiumException.newUnknownErrorException("Command " + name + " failed", (Exception) cause);
			} catch (IllegalAccessException e) {
				throw STAppiumException.newUnknownErrorException("Command " + name + " failed", e);
			}
		}
		throw STAppiumException.newBadParametersException(
				"No command " + name + " takes the arguments " + Arrays.toString(args));
	}

	/**
	 * The script's values as the parameter types, or null where one does not fit.
	 */
	private static Object[] convert(Class<?>[] types, Object[] args) {
		Object[] converted = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			Object arg = args[i];
			Class<?> type = types[i];
			if (arg == null) {
				if (type.isPrimitive()) {
					return null;
				}
				converted[i] = null;
			} else if (type == String.class) {
				converted[i] = String.valueOf(arg);
			} else if ((type == int.class || type == Integer.class) && arg instanceof Number) {
				converted[i] = ((Number) arg).intValue();
			} else if ((type == long.class || type == Long.class) && arg instanceof Number) {
				converted[i] = ((Number) arg).longValue();
			} else if ((type == double.class || type == Double.class) && arg instanceof Number) {
				converted[i] = ((Number) arg).doubleValue();
			} else if ((type == boolean.class || type == Boolean.class) && arg instanceof Boolean) {
				converted[i] = arg;
			} else if (type.isInstance(arg)) {
				converted[i] = arg;
			} else {
				return null;
			}
		}
		return converted;
	}
}
