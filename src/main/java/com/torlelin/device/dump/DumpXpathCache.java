package com.torlelin.device.dump;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remembers, for each place in the code that asks for dumps, the xpaths looked up in its dumps and
 * the attribute names its dumps offered, so that an xpath relying on an attribute those dumps lack
 * can be told.
 */
public final class DumpXpathCache {

	private static final DumpXpathCache INSTANCE = new DumpXpathCache();

	/** An attribute named in an xpath, e.g. "@text" in //*[@text='OK']. */
	private static final Pattern ATTRIBUTE = Pattern.compile("@([\\w:.-]+)");

	private final Map<CodeLoc, Set<String>> xpaths = new ConcurrentHashMap<CodeLoc, Set<String>>();
	private final Map<CodeLoc, Set<String>> offered = new ConcurrentHashMap<CodeLoc, Set<String>>();

	private DumpXpathCache() {
	}

	public static DumpXpathCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Records the xpath as looked up at the location and returns the attributes it names that no
	 * dump of the location has offered.
	 */
	public Collection<String> getMissingAttributes(CodeLoc location, String xpath) {
		entries(xpaths, location).add(xpath);
		Set<String> known = entries(offered, location);
		List<String> missing = new ArrayList<String>();
		for (String name : attributesOf(xpath)) {
			if (!known.contains(name)) {
				missing.add(name);
			}
		}
		return missing;
	}

	/**
	 * Records the attribute as offered by a dump of the location and returns the xpaths looked up
	 * there that name it.
	 */
	public Collection<String> findXpathsUsing(CodeLoc location, String key) {
		entries(offered, location).add(key);
		List<String> using = new ArrayList<String>();
		for (String xpath : entries(xpaths, location)) {
			if (attributesOf(xpath).contains(key)) {
				using.add(xpath);
			}
		}
		return using;
	}

	public boolean usesIsVisible(String xpath) {
		for (String name : attributesOf(xpath)) {
			if ("IsVisible".equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static Set<String> attributesOf(String xpath) {
		Set<String> names = new LinkedHashSet<String>();
		if (xpath != null) {
			Matcher m = ATTRIBUTE.matcher(xpath);
			while (m.find()) {
				names.add(m.group(1));
			}
		}
		return names;
	}

	private static Set<String> entries(Map<CodeLoc, Set<String>> map, CodeLoc location) {
		return map.computeIfAbsent(location, l -> ConcurrentHashMap.newKeySet());
	}
}
