/*
 * Splits a name of the form "base[digits]" into its base and index; any other name leaves value
 * null, index -1 and hasIndex false.
 */
package com.torlelin.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class IndexedName
{
	public String value = null;
	public int index = -1;
	public boolean hasIndex = false;
	
	private static Pattern indexPattern = Pattern.compile("(.*)\\[(\\d+)\\]");
	
	public IndexedName(String name)
	{
		Matcher m = indexPattern.matcher(name);
		if(m.matches())
		{
			value = m.group(1);
			index = Integer.parseInt(m.group(2));
			hasIndex = true;
		}
	}
}
