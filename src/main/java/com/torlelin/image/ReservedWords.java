/*
 * Lowercase words that NamedItem.isValidName rejects as names, since it lowercases a name before
 * checking this list.
 */
package com.torlelin.image;

import java.util.ArrayList;

final class ReservedWords
		extends ArrayList<String>
{
	ReservedWords()
	{
		add("native");
		add("text");
		add("hybrid");
		add("web");
		add("runtime");
		add("search");
		add("task");
		add("chrome");
	}
}
