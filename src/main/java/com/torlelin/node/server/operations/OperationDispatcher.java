package com.torlelin.node.server.operations;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Runs the exec node server's commands: each command type has one operation, registered by the
 * code that serves it, which takes the command's JSON and returns the answer's message.
 */
public final class OperationDispatcher {
	public static final OperationDispatcher MANAGER = new OperationDispatcher();

	private final Map<String, Function<String, String>> operations = new ConcurrentHashMap<>();

	private OperationDispatcher() {
	}

	public void register(String type, Function<String, String> operation) {
		operations.put(type, operation);
	}

	public String execute(String msg, String type) {
		Function<String, String> operation = operations.get(type);
		if (operation == null) {
			throw new IllegalArgumentException("Unknown command type: " + type);
		}
		return operation.apply(msg);
	}
}
