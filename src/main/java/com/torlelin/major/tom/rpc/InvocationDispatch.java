/*
 * Routes a remote call to a registered Java object and runs the named method on it by reflection.
 * Objects are stored under a key built from an interface name and an optional object id. invoke
 * looks that key up, unwraps a stored Reference, deserializes the argument array through a class
 * filter, and picks a public method whose name, parameter count and types fit. The argument
 * patcher can then rewrite the arguments before the call. Checked exceptions from reflection are
 * rethrown unchanged without being declared.
 */
package com.torlelin.major.tom.rpc;

import com.torlelin.major.tom.rpc.thrift.InvocationArgumentPatcher;
import com.torlelin.utils.references.Reference;
import com.google.common.base.Joiner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvocationDispatch {
	private static final Logger log = LoggerFactory.getLogger(InvocationDispatch.class);
	private static final InvocationArgumentPatcher DEFAULT_ARG_PATCHER = new DefaultArgumentPatcher();
	/**
	 * Concurrent map, so registerObject and invoke may run on different threads.
	 */
	private final Map<Object, Object> registeredObjects = new ConcurrentHashMap<>();
	private InvocationArgumentPatcher argPatcher = DEFAULT_ARG_PATCHER;
	/**
	 * The classes that a call carries: the argument array with the services' text and device type
	 * arguments, a text object id and the caller's stack. Any other class is refused before it is made.
	 */
	private static final ObjectInputFilter CARRIED_CLASSES = ObjectInputFilter.Config.createFilter(
			"java.lang.Object;java.lang.String;java.lang.Enum;java.lang.StackTraceElement;com.torlelin.device.DeviceType;!*");

	/**
	 * As SerializationUtils.deserialize, for bytes that a caller sent, through CARRIED_CLASSES.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deserialize(byte[] bytes) {
		// The filter has to be set before the first readObject; ObjectInputStream refuses a filter
		// once one is set or reading has begun.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			in.setObjectInputFilter(CARRIED_CLASSES);
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// A class refused by the filter arrives as InvalidClassException, an IOException, and
			// leaves here as the unchecked SerializationException.
			throw new SerializationException(e);
		}
	}

	public void setArgumentPatcher(InvocationArgumentPatcher patcher) {
		this.argPatcher = patcher;
	}

	public Object invoke(String targetInterface, Serializable targetObjectId, String methodName, ByteBuffer serializedArg) {
		// Uses the same key rule as registerObject, so an object registered with an id is never
		// found by a lookup with a null id.
		Object interfaceKey = combineKey(targetInterface, targetObjectId);
		log.trace("Calling " + interfaceKey + ", method:" + methodName);
		Object target = registeredObjects.get(interfaceKey);
		if (target == null) {
			throw new IllegalArgumentException("No handler registered for interface " + interfaceKey);
		}
		// A stored Reference is unwrapped on every call; if get returns null, the call fails
		// instead of reaching a null target.
		if (target instanceof Reference) {
			target = ((Reference)target).get();
			if (target == null) {
				throw new IllegalArgumentException("The handler registered for interface " + interfaceKey + " has been finalized by GC");
			}
		}
		// A null buffer means a call to a no-argument method. array() hands over the whole backing
		// array, so the buffer must be array-backed and hold exactly the serialized Object[].
		if (serializedArg != null) {
			Object[] args = (Object[])deserialize(serializedArg.array());
			return invoke(target, methodName, args);
		} else {
			return invoke(target, methodName);
		}
	}

	private Object invoke(Object target, String methodName) {
		try {
			// getMethod finds only public methods, inherited ones included; a missing method
			// leaves as NoSuchMethodException through sneakyThrow.
			Method method = target.getClass().getMethod(methodName);
			return method.invoke(target);
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private Object invoke(Object target, String methodName, Object[] args) {
		try {
			// One type slot per argument. A null argument, or one the patcher will replace, has no
			// usable type and gets a null slot; for example, ("a", null) gives [String, null] and
			// switches matching to typesMatchOrNull.
			Class<?>[] argTypes = new Class<?>[args.length];
			boolean anyTypeIsNull = false;
			int argIndex = 0;
			for (Object arg : args) {
				if (arg == null || argPatcher.shouldPatchArgument(arg)) {
					anyTypeIsNull = true;
					argTypes[argIndex] = null;
				} else {
					argTypes[argIndex] = arg.getClass();
				}
				argIndex++;
			}
			// With a null slot, any parameter type is accepted at that position. The first
			// overload that fits by name, count and known types wins, and getMethods returns
			// methods in no set order.
			Method m = matchMethod(target.getClass(),
					methodName,
					argTypes,
					anyTypeIsNull ? InvocationDispatch::typesMatchOrNull : InvocationDispatch::typesMatch);
			// Patching runs after the method is chosen, so the patcher sees the target signature.
			args = argPatcher.patchArgs(m, args);
			try {
				// An exception thrown by the target method arrives wrapped in
				// InvocationTargetException, which passes through sneakyThrow unchanged to
				// MajorTomDelegate.
				return m.invoke(target, args);
			} catch (IllegalAccessException e) {
				// A public method can still be refused when its declaring class is not public. If
				// one of the class's interfaces declares the same method, it is made accessible
				// and called once more.
				if (!m.isAccessible() && accessibilityPatched(m)) {
					return m.invoke(target, args);
				}
				throw e;
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns the first public method of type with the given name and parameter count where
	 * compare(parameterType, argumentType) holds at every position; otherwise
	 * NoSuchMethodException is thrown undeclared.
	 */
	private static Method matchMethod(Class<?> type, String methodName, Class<?>[] argumentTypes, BiPredicate<Class<?>, Class<?>> compare) throws NoSuchMethodException {
		try {
			for (Method m : type.getMethods()) {
				if (!m.getName().contentEquals(methodName)) {
					continue;
				}
				if (m.getParameterCount() != argumentTypes.length) {
					continue;
				}
				boolean match = true;
				Class<?>[] params = m.getParameterTypes();
				for (int idx = 0; idx < argumentTypes.length && match; idx++) {
					match = (compare.test(params[idx], argumentTypes[idx]));
				}
				if (match) {
					return m;
				}
			}
			// Classes print through toString and null slots print as ?, e.g. Cannot find method
			// Foo.bar(class java.lang.String, ?).
			throw new NoSuchMethodException("Cannot find method " + type.getName() + '.' + methodName + '(' + Joiner.on(", ").useForNull("?").join(argumentTypes) + ')');
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * type2 is the argument type; null means unknown and fits any parameter.
	 */
	private static boolean typesMatchOrNull(Class<?> type1, Class<?> type2) {
		if (type2 == null) {
			return true;
		}
		return typesMatch(type1, type2);
	}

	/**
	 * type1 is the parameter type and type2 the argument type. Boxing both sides lets an Integer
	 * fit an int parameter, but there is no widening: an Integer does not fit a long parameter,
	 * because Long is not assignable from Integer.
	 */
	private static boolean typesMatch(Class<?> type1, Class<?> type2) {
		type1 = convertPrimitive(type1);
		type2 = convertPrimitive(type2);
		return type1.isAssignableFrom(type2);
	}

	/**
	 * Maps the eight value primitives to their wrappers; void, the only primitive class left, is
	 * logged and returned unchanged.
	 */
	private static Class<?> convertPrimitive(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		} else if (type == Boolean.TYPE) {
			return Boolean.class;
		} else if (type == Integer.TYPE) {
			return Integer.class;
		} else if (type == Long.TYPE) {
			return Long.class;
		} else if (type == Short.TYPE) {
			return Short.class;
		} else if (type == Byte.TYPE) {
			return Byte.class;
		} else if (type == Double.TYPE) {
			return Double.class;
		} else if (type == Float.TYPE) {
			return Float.class;
		} else if (type == Character.TYPE ) {
			return Character.class;
		} else {
			log.error("Cannot match a boxing type for primitive type " + type);
			return type;
		}
	}

	private boolean accessibilityPatched(Method m) {
		Class<?> type = m.getDeclaringClass();
		// getInterfaces lists only the interfaces the declaring class implements directly, not
		// superinterfaces or those of superclasses.
		for (Class<?> iface : type.getInterfaces()) {
			try {
				Method ifaceMethod = matchMethod(iface, m.getName(), m.getParameterTypes(), InvocationDispatch::typesMatch);
				if (ifaceMethod != null) {
					m.setAccessible(true);
					return true;
				}
			} catch (NoSuchMethodException ignore) {
				// this is expected behavior
			}
		}
		log.warn("Method " + m.getDeclaringClass().getSimpleName() + '.' + m.getName() + " is inaccessible. Most probably, its invocation will fail");
		return false;
	}

	/**
	 * Registering again with the same interface and id replaces the earlier object.
	 * ConcurrentHashMap rejects a null target with NullPointerException.
	 */
	public void registerObject(String targetInterface, Serializable targetObjectId, Object target) {
		Object interfaceKey = combineKey(targetInterface, targetObjectId);
		log.info("Registering " + interfaceKey);
		registeredObjects.put(interfaceKey, target);
	}

	private Object combineKey(String targetInterface, Serializable targetObjectId) {
		// Pair compares by value, so an id equal to the registered one finds the object even when
		// it is a different instance.
		return targetObjectId == null ? targetInterface : Pair.of(targetInterface, targetObjectId);
	}

	/**
	 * Throw checked exception without declaring that the invoked method throws it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast erases to Throwable, so t is thrown as is, with no wrapping. The
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T)t;
	}
}
