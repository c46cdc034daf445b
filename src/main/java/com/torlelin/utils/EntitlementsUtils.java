package com.torlelin.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entitlements of a re-signed app.
 */
public final class EntitlementsUtils {

	private static final String KEYCHAIN_GROUPS = "keychain-access-groups";

	private EntitlementsUtils() {
	}

	/**
	 * Keeps the keychain access groups that the app was built with when it is signed with the
	 * profile's entitlements: each original group, moved to the team's prefix (the part before the
	 * first dot), joins the groups of the expected entitlements. Returns the expected entitlements
	 * XML with the merged groups; with no original groups it is returned as it is.
	 */
	public static String fixEntitlements(String originalEntitlements, String expectedEntitlements, String teamId) {
		if (originalEntitlements == null || originalEntitlements.trim().isEmpty()) {
			return expectedEntitlements;
		}
		NSDictionary original = PlistUtils.parsePlist(originalEntitlements);
		NSDictionary expected = PlistUtils.parsePlist(expectedEntitlements);
		NSObject originalGroups = original.objectForKey(KEYCHAIN_GROUPS);
		if (!(originalGroups instanceof NSArray)) {
			return expectedEntitlements;
		}

		Set<String> groups = new LinkedHashSet<>();
		NSObject expectedGroups = expected.objectForKey(KEYCHAIN_GROUPS);
		if (expectedGroups instanceof NSArray) {
			for (NSObject group : ((NSArray) expectedGroups).getArray()) {
				groups.add(group.toString());
			}
		}
		for (NSObject group : ((NSArray) originalGroups).getArray()) {
			String name = group.toString();
			int dot = name.indexOf('.');
			groups.add(teamId != null && dot >= 0 ? teamId + name.substring(dot) : name);
		}

		NSObject[] merged = new NSObject[groups.size()];
		int i = 0;
		for (String group : groups) {
			merged[i++] = new NSString(group);
		}
		expected.put(KEYCHAIN_GROUPS, new NSArray(merged));
		return expected.toXMLPropertyList();
	}
}
