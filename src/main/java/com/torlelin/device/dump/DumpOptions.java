package com.torlelin.device.dump;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What a UI dump should hold. Built with {@link #builder()}; the named options ("properties",
 * such as safari.webview.include, and the traversal limits) are passed on to the device as they
 * are.
 */
public class DumpOptions {
	private static final DumpOptions DEFAULT = builder().build();

	boolean includeNative;
	boolean includeWeb;
	boolean includeText;
	boolean includeHidden = true;
	boolean includeWebViews = true;
	boolean compressed;
	boolean fullDump;
	boolean useFilter;
	boolean nonInstrumentedOnly;
	boolean keyboardOnly;
	String filter;
	String xpath;
	CodeLoc codeLoc;
	/** null: left to the device. */
	Boolean includeXCElementType;
	String[] interestingAttributes;
	final Map<String, String> options = new LinkedHashMap<>();

	DumpOptions() {
	}

	public static DumpOptionsBuilder builder() {
		return new DumpOptionsBuilder();
	}

	public static DumpOptions getDefaultInstance() {
		return DEFAULT;
	}

	/**
	 * A builder holding these options, to change some of them
	 */
	public DumpOptionsBuilder builderFromDumpOptions() {
		return new DumpOptionsBuilder(this);
	}

	public boolean isNonInstrumentedOnly() {
		return nonInstrumentedOnly;
	}

	public boolean isKeyboardOnly() {
		return keyboardOnly;
	}

	public boolean isIncludeNative() {
		return includeNative;
	}

	public Boolean isIncludeXCElementType() {
		return includeXCElementType;
	}

	public String[] getInterestingAttributes() {
		return interestingAttributes;
	}

	/**
	 * Whether the attributes asked for include IsVisible
	 */
	public boolean containsIsVisible() {
		return interestingAttributes != null
				&& Arrays.stream(interestingAttributes).anyMatch("IsVisible"::equalsIgnoreCase);
	}

	public String getOptionForName(String name) {
		return options.get(name);
	}

	public JSONObject getOptionAsJson() {
		return new JSONObject(options);
	}

	/**
	 * All options, as the dump command takes them
	 */
	public String getAsJson() {
		JSONObject json = getOptionAsJson();
		json.put("includeNative", includeNative);
		json.put("includeWeb", includeWeb);
		json.put("includeText", includeText);
		json.put("includeHidden", includeHidden);
		json.put("includeWebViews", includeWebViews);
		json.put("compressed", compressed);
		json.put("fullDump", fullDump);
		json.put("nonInstrumentedOnly", nonInstrumentedOnly);
		json.put("keyboardOnly", keyboardOnly);
		if (useFilter && filter != null) {
			json.put("filter", filter);
		}
		if (xpath != null) {
			json.put("xpath", xpath);
		}
		if (includeXCElementType != null) {
			json.put("xcelement.type.include", includeXCElementType);
		}
		if (interestingAttributes != null) {
			json.put("dump.attributes", interestingAttributes);
		}
		if (codeLoc != null) {
			json.put("codeLoc", codeLoc.name());
		}
		return json.toString();
	}
}
