/*
 * Wraps a string-keyed map of loosely typed values and reads them back as Boolean, String,
 * Integer, Double, Map or List. get looks up the key, handles a stored null according to the
 * allowNull flag, and otherwise hands the value to cast, which picks a converter by the requested
 * class. Any exception on that path is logged at trace level and replaced by the caller's default.
 * Instances come from of or empty and keep the given map itself, while toMap returns a shallow
 * copy.
 */
package com.torlelin.image.agent.commands;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArgumentMap {

	private final static Logger log = LoggerFactory.getLogger(ArgumentMap.class);

	private final Map<String, Object> values;

	private ArgumentMap(Map<String, Object> values) {
		this.values = values;
	}

	public ArgumentMap put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	/**
	 * There are three outcomes: a missing key gives defaultValue, a stored null gives null only
	 * when allowNull is set, and anything else is converted. The NullPointerException below and
	 * every converter failure land in the catch, so a stored "maybe" read as Boolean.class returns
	 * defaultValue rather than throwing.
	 */
	public <T> T get(String key, T defaultValue, Class<T> type, boolean allowNull) {
		try {
			if (!values.containsKey(key)) {
				return defaultValue;
			}
			Object obj = values.get(key);
			if (obj == null) {
				if (allowNull) {
					return null;
				} else {
					throw new NullPointerException("Cannot cast null to " + type.getName());
				}
			}
			return cast(obj, type);
		} catch (Exception e) {
			log.trace("Casting to requested type failed. Will return default value.", e);
			return defaultValue;
		}
	}

	/**
	 * Dispatch compares exact class identity, so asking for Long.class or HashMap.class reaches
	 * the UnsupportedOperationException, which get turns into the default.
	 */
	private <T> T cast(@NotNull Object value, Class<T> type) {
		if (type == Boolean.class) {
			return castBoolean(value);
		} else if (type == String.class) {
			return (T) value.toString();
		} else if (type == Integer.class) {
			return castInteger(value);
		} else if (type == Double.class) {
			return castDouble(value);
		} else if (type == Map.class) {
			return castMap(value);
		} else if (type == List.class) {
			return castList(value);
		}

		throw new UnsupportedOperationException("No idea how to cast to this type: " + type.getName() + ".\n" +
			"Supported types: Boolean, String, Integer, Double, List and Map.");
	}

	private <T> T castBoolean(Object value) {
		if (value.getClass() == Boolean.class) {
			return (T) value;
		}
		if (value.getClass() == String.class) {
			 // Matching ignores case, so "YES", "True" and "no" are accepted; any other text, such
			 // as "1", throws.
			 if ("true".equalsIgnoreCase(value.toString()) || "yes".equalsIgnoreCase(value.toString())) {
				 return (T) Boolean.TRUE;
			 }
			if ("false".equalsIgnoreCase(value.toString()) || "no".equalsIgnoreCase(value.toString())) {
				return (T) Boolean.FALSE;
			}
			throw new IllegalArgumentException("Failed to cast String value: \"" + value + "\" to Boolean");
		}
		throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Boolean");
	}

	private <T> T castInteger(Object value) {
		if (value.getClass() == Integer.class) {
			return (T) value;
		}
		if (value.getClass() == String.class) {
			// Strings are parsed as Double first, so decimals truncate toward zero: "3.9" becomes
			// 3 and "-2.5" becomes -2. Non-numeric text throws NumberFormatException.
			return (T) new Integer(Double.valueOf(value.toString()).intValue());
		}
		if (Number.class.isAssignableFrom(value.getClass())) {
			// Other numbers are narrowed with intValue, so a Long 7 or a Double 7.8 both give 7.
			return (T) new Integer(((Number) value).intValue());
		}
		throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Integer");
	}

	private <T> T castDouble(Object value) {
		if (value.getClass() == Double.class) {
			return (T) value;
		}
		if (value.getClass() == String.class) {
			return (T) Double.valueOf(value.toString());
		}
		if (Number.class.isAssignableFrom(value.getClass())) {
			return (T) new Double(((Number) value).doubleValue());
		}
		throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Double");
	}

	private <T> T castMap(Object value) {
		if (Map.class.isAssignableFrom(value.getClass())) {
			return (T) value;
		}
		if (value.getClass() == String.class) {
			// Gson reads JSON numbers inside an untyped map as Double, so {"a":1} yields a mapped
			// to 1.0.
			return (T) new Gson().fromJson(value.toString(), Map.class);
		}
		throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to Map");
	}

	private <T> T castList(Object value) {
		if (List.class.isAssignableFrom(value.getClass())) {
			return (T) value;
		}
		if (value.getClass() == String.class) {
			return (T) new Gson().fromJson(value.toString(), List.class);
		}
		throw new IllegalArgumentException("Cannot cast value of class: \"" + value.getClass().getName() + "\" to List");
	}

	/**
	 * The caller's map is not copied, so later put calls write straight into it.
	 */
	public static ArgumentMap of(Map<String, Object> values) {
		return new ArgumentMap(values);
	}

	/**
	 * A missing value, a null and an unconvertible value all read as false, because the default is
	 * false and nulls are not allowed.
	 */
	public Boolean getBoolean(String key) {
		return get(key, false, Boolean.class, false);
	}

	public static ArgumentMap empty() {
		return of(new HashMap<>());
	}

	/**
	 * Because this is a shallow copy, adding keys to the result leaves this map unchanged.
	 */
	public Map<String, Object> toMap() {
		return new HashMap<>(values);
	}
}
