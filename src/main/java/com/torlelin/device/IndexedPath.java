/*
 * Splits a path that ends in a bracketed number into its prefix and its index.
 */
package com.torlelin.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IndexedPath {

	public String value = null;
	public int index = -1;
	public boolean indexed = false;
	
	/**
	 * The greedy prefix stops at the last bracket: a[1][2] gives value a[1] and index 2. A path
	 * that does not match keeps null, -1 and false.
	 */
	private static Pattern INDEX_PATTERN = Pattern.compile("(.*)\\[(\\d+)\\]");
	   	
   public IndexedPath(String path) {
	   Matcher matcher = INDEX_PATTERN.matcher(path);
	   if (matcher.matches()) {
		   value = matcher.group(1);
		   index = Integer.parseInt(matcher.group(2));
		   indexed = true;
	   }
   }
}
