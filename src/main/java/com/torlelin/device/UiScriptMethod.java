package com.torlelin.device;

import com.torlelin.image.agent.InternalException;
import com.torlelin.image.agent.appiphone.uinative.NativeLocator;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.validation.constraints.NotNull;

/**
 * iOS identification methods and corresponding UI Script formats.
 */
enum UiScriptMethod {
	/**
	 * The null id makes a null identification select SCRIPT. %v inserts the value unescaped.
	 */
	SCRIPT("%v", "script", null),
	CLASS("view:'%q'", "class"),
	TEXT("view text:'%q'", "text"),
	PARTIAL_TEXT("view text:'/%v/'", "partial_text"),
	PLACEHOLDER("view placeholder:'%q'", "placeholder"),
	/**
	 * Each identification has a long id and a short alias, and lookup ignores case, so "AL" also
	 * matches.
	 */
	ACCESSIBILITY_LABEL("view accessibilityLabel:'%q'", "accessibilityLabel", "al"),
	ACCESSIBILITY_IDENTIFIER("view accessibilityIdentifier:'%q'", "accessibilityIdentifier", "ai"),
	TAG("view tag:'%q'", "tag");

	/**
	 * Maps identification method to UiScriptMethod
	 */
	private static final Map<String, UiScriptMethod> methodsMap = new HashMap<>();

	// build methodsMap
	static {
		for (UiScriptMethod identificationMethod : UiScriptMethod.values())
			for (String id : identificationMethod.ids)
				methodsMap.put(id != null ? id.toLowerCase() : null, identificationMethod);
	}

	private final String format;
	private final String[] ids;

	/**
	 * Varargs with no arguments gives an empty array, not null, so a constant without ids would
	 * pass this check but never be found.
	 */
	UiScriptMethod(@NotNull String format, @NotNull String... ids) {
		if (format == null || ids == null)
			throw new IllegalArgumentException("UiScriptMethod: format and ids must not be null!");
		this.format = format;
		this.ids = ids;
	}

	/** <p>
	 * Gets UI Script string by identification method and value.
	 * <p>
	 * @param identification identification method. Possible values: the ids of the constants of this enum.
	 * If identification is <code>null</code>, {@link #SCRIPT} will be used.
	 * @param value UI script expression, value of identification method (e.g. <i>classname</i> if identification is
	 * <i>class</i>.
	 * @return UI Script query
	 * @throws InternalException if no matching UiScriptMethod is found by <code>identification</code>
	 */
	static String getUiScript(@Nullable String identification, @NotNull String value) {
		UiScriptMethod identificationMethod = methodsMap.get(identification != null ? identification.toLowerCase() : null);
		if (identificationMethod != null) {
			// %q receives the escaped value and %v the raw one. ("partial_text", "Sub") gives
			// "view text:'/Sub/' timeout:1".
			String uiScript = identificationMethod.format.replace("%q", NativeLocator.escapeQuotes(value)).replace("%v", value);
			// Only a script or value that already contains "timeout:" avoids the appended default.
			if (!uiScript.contains("timeout:"))
				uiScript += " timeout:1";
			return uiScript;
		} else {
			throw new InternalException(null, "Invalid identification method: " + identification,
					"USER_INPUT_ERROR");
		}
	}

}
