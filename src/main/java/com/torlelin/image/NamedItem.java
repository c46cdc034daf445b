/*
 * Holds an item's name and the static name rules shared by all items: a registry of known names, a
 * reserved-word list, and a conversion of text into identifier-safe form. The abstract class
 * leaves setName to concrete subclasses.
 */
package com.torlelin.image;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class NamedItem
		implements BooleanOption
{
	static Hashtable<String, Boolean> registry = new Hashtable();
	protected String name;
	private static ArrayList<String> reservedWords = new ReservedWords();

	public String getName()
	{
		return this.name;
	}

	public static boolean isRegistered(String name)
	{
		return (name != null) && (!name.isEmpty()) && (registry.containsKey(name));
	}

	public static boolean isValidName(String currentName)
	{
		// A name passes when it is non-empty, unchanged by replaceInvalidChars and not reserved in
		// lowercase. A registered name passes regardless of these checks.
		return (((currentName != null) && (!currentName.isEmpty()) && (currentName.equals(replaceInvalidChars(currentName, "_")))) && (!reservedWords.contains(currentName.toLowerCase())))
				|| ((currentName != null) && (registry.containsKey(currentName)));
	}

	public static String toIdentifier(String original)
	{
		return replaceInvalidChars(original, "_");
	}

	public static String replaceInvalidChars(String original, String replaceWith)
	{
		if ((original == null) || (original.isEmpty())) {
			return null;
		}
		StringBuilder buffer = new StringBuilder();
		// A character that is neither a Java identifier part nor a space gets the replacement
		// added before it, and is still kept. '$' becomes '_'. So "a-b" gives "a_-b", "$x" gives
		// "_x", and null or empty input gives null.
		for (char c : original.toCharArray()) {
			if ((!Character.isJavaIdentifierPart(c)) && (c != ' ')) {
				buffer.append(replaceWith);
			}
			if (c == '$') {
				buffer.append("_");
			}
			else {
				buffer.append(c);
			}
		}
		return buffer.toString();
	}
}
