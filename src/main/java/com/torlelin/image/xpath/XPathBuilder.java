/*
 * Adds attribute predicates to XPath strings and checks nodes against property pairs. Both methods
 * take properties as "name=value" strings and split them on "=".
 */
package com.torlelin.image.xpath;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.utils.CachedPattern;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

public final class XPathBuilder {
	private XPathBuilder() {
	}
	
	public static String addAttributes(String xpath, String[] properties) {
		String start = "/self::*[";
		String base = xpath;

		Matcher matcher = CachedPattern.forPattern("\\[.*\\]$").getPattern()
				.matcher(xpath);
		
		if (matcher.find()) {
			base = xpath.substring(0, xpath.lastIndexOf(matcher.group()));
			start = matcher.group().substring(0, matcher.group().length() - 1)
					+ " and ";
		} else if (xpath.endsWith("*")) {
			start = "[";
		}

		// Only the text between the first and second "=" is kept as the value. A pair without "="
		// throws, and a repeated name makes toMap throw.
		final String startMatch = start;
		// attributes already present in the predicate are skipped
		Map<String, String> attributes = Arrays.stream(properties)
				.filter(p -> !startMatch.contains("@" + p.split("=")[0] + "="))
				.map(p -> p.split("="))
				.collect(Collectors.toMap(p -> p[0], p -> p[1]));

		// Returning early here also keeps get() from running on an empty reduce.
		if (attributes.isEmpty()) {
			return xpath;
		}
		String chainedString = attributes.entrySet().stream()
				.map(e -> "@" + e.getKey() + "=" + ImageStudioHelpers.generateConcatForXPath(e.getValue()))
				.reduce((x, y) -> x + " and " + y).get();

		return base + start + chainedString + "]";
	}

	public static String addAttributeList(String xpath, List<String> properties) {
		return XPathBuilder.addAttributes(xpath,
				properties.toArray(new String[0]));
	}

	
	
	public static boolean matchesProperties(ViewNode node, String[] properties) {
		// Returns true only when every pair equals the node's property value, so an empty array
		// gives true.
		return !Arrays.stream(properties).anyMatch(
				x -> !node.getPropertyValue(x.split("=")[0]).equals(
						x.split("=")[1]));
	}
	
}
