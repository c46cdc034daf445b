/*
 * Parses property lists from text and compares or searches them. Parsing unwraps a top-level
 * "files" dictionary when present. Comparison reports keys found on one side only and differing
 * values, recursing into nested dictionaries and writing each report to both the debug log and
 * standard output. Searching flattens a dictionary into (key, depth) entries, collects those
 * matching a key, and can keep only the shallowest or deepest match.
 */
package com.torlelin.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A class for helping to parse plist
 *
 */
public final class PlistUtils {

	private PlistUtils() {
	}
	
	private static Logger _log = LoggerFactory.getLogger(PlistUtils.class);
	
	/**
	 * Bytes come from the platform default charset. If the root has a "files" entry, that entry is
	 * returned in place of the root; any parse or cast failure, such as a root that is not a
	 * dictionary, is rethrown as RuntimeException.
	 */
	public static NSDictionary parsePlist(String content) {
        NSDictionary rootDict = null;
        try {
            rootDict = (NSDictionary) PropertyListParser.parse(content.getBytes());
            if (rootDict.objectForKey("files") != null) {
                rootDict = (NSDictionary) rootDict.objectForKey("files");
            }
        } catch (Exception e) {
            throw new RuntimeException("Could not parse NSDictionary", e);
        }
        return rootDict;
	}
	
    /**
     * Parses both texts and compares them; param1 and param2 serve only as labels in the report.
     */
    public static void comparePlists(String param1, String param2,
            String content1, String content2) {
    	NSDictionary p1 = parsePlist(content1);
    	NSDictionary p2 = parsePlist(content2);
    	comparePlistDicts(param1,param2,p1,p2);
    }
   
    /**
     * Compares dictionaries that are already parsed, labelling the report with each file's
     * absolute path; the files themselves are not read here.
     */
    public static void comparePlistFiles(File plist1, File plist2,
            NSDictionary p1, NSDictionary p2) {
    	String param1 = plist1.getAbsolutePath();
    	String param2 = plist2.getAbsolutePath();
    	comparePlistDicts(param1,param2,p1,p2);
    }
    
    /**
     * Throws InternalException when either dictionary or label is null or empty. Nested
     * dictionaries are compared with the same labels, so a report names the key but not its path
     * from the root.
     */
    private static void comparePlistDicts(String param1, String param2,
            NSDictionary p1, NSDictionary p2) {
        if (p1 == null || p2 == null || param1 == null || param1.isEmpty() ||
        	param2 == null || param2.isEmpty()) {
            throw new InternalException(null,"Params are null or empty","INTERNAL_ERROR");
        }

        String msg = "compare plists: " + param1 + " " + " and: " + param2;
		_log.debug(msg);
        Set<String> parameters1 = new HashSet<>(
                Arrays.asList(p1.allKeys()));
        Set<String> parameters2 = new HashSet<>(
                Arrays.asList(p2.allKeys()));

        // Keys only in p1: copy p1's keys, drop p2's, then strip brackets and turn commas into
        // newlines, e.g. [a, b] prints as "a" and " b" on two lines.
        if (!parameters2.containsAll(parameters1)) {
        	List<String> mismatch = new LinkedList<>(parameters1);
            mismatch.removeAll(parameters2);
            msg = "Extra keys in " + param1 + ": " + 
                    mismatch.toString()
                    .replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
            _log.debug(msg);
            System.out.println(msg);
        }
        
        if (!parameters1.containsAll(parameters2)) {
            List<String> mismatch = new LinkedList<>(parameters2);
            mismatch.removeAll(parameters1);
          
            msg = "Extra keys in " + param2 + ": " + 
                    mismatch.toString()
                    .replaceAll("[\\[\\]]", "").replaceAll(",", "\n");
            _log.debug(msg);
            System.out.println(msg);
        }

        // Only keys present on both sides are compared. Differing values are printed unless both
        // are dictionaries; two dictionaries are recursed into whether equal or not, so their
        // differences are reported per key.
        for (String parameter : parameters2) {
            if (parameters1.contains(parameter)) {
                NSObject value1 = p1.objectForKey(parameter);
                NSObject value2 = p2.objectForKey(parameter);
                if (!value1.equals(value2) && !(value1 instanceof NSDictionary && value2 instanceof NSDictionary)) {
                    msg = "\n********\nkey: " + parameter + "\n" + param1 + ": "
                            + describe(value1) + "\n" + param2 + ": "
                            + describe(value2);
                    _log.debug(msg);
                    System.out.println(msg);
                } else if (value1 instanceof NSDictionary && value2 instanceof NSDictionary) {
                    comparePlistDicts(param1, param2, (NSDictionary) value1, (NSDictionary) value2);
                }
            }
        }
    }

    /**
     * Shows data as Base64 and arrays element by element so the report displays contents; other
     * values use toString.
     */
    private static String describe(NSObject value) {
        if (value instanceof NSData) {
            return ((NSData) value).getBase64EncodedData();

        } else if (value instanceof NSArray) {
            return Arrays.toString(((NSArray)value).getArray());
        }

        return value.toString();
    }

	/**
	 * Throws InternalException for a null dictionary or a null or empty key. Each match is paired
	 * with its depth, 0 for the root's own keys; order follows IdentityHashMap iteration unless
	 * level narrows it.
	 */
	public static ArrayList<Pair<NSObject, Integer>> findValues(NSDictionary dict, String key, BoundType level) {
		if (dict == null) {
			throw new InternalException(null,"Dictionary is null","INTERNAL_ERROR");
		}
		
		if (key == null || key.isEmpty()) {
			throw new InternalException(null,"Key is null or empty","INTERNAL_ERROR");
		}
		
		ArrayList<Pair<NSObject, Integer>> values = new ArrayList<>();
		Map<Pair<String, Integer>, NSObject> keys = flattenKeys(dict);
		for (Pair<String, Integer> pair : keys.keySet()) {
			
			if (pair.getLeft().equals(key)) {
				Pair<NSObject, Integer> p = ImmutablePair.of(keys.get(pair), pair.getRight());
				values.add(p);
			}
		}
		
		return filterByLevel(values, level);
	}

	/**
	 * Sorts matches by depth, ascending, in place. Max keeps the first, the shallowest, and Min
	 * the last, the deepest: depths 2, 0, 1 sort to 0, 1, 2, so Max yields the depth-0 value and
	 * Min the depth-2 one. All, or an empty list, is returned unchanged.
	 */
	private static ArrayList<Pair<NSObject, Integer>> filterByLevel(ArrayList<Pair<NSObject, Integer>> values,
			BoundType level) {
		if (level == BoundType.All || values.size() == 0) {
			return values;
		}
		
		values.sort((v1,v2) -> Integer.compare(v1.getRight(), v2.getRight()));
		ArrayList<Pair<NSObject, Integer>> result = new ArrayList<>();
		switch (level) {
		case Max:
			result.add(values.get(0));
			break;
			
		case Min:
			result.add(values.get(values.size() - 1));
			break;
			
		// Any other BoundType value ends here with IllegalStateException.
		default:
			throw new IllegalStateException();
			
		}
		
		return result;
	}

	/**
	 * Rejects All because a single value is returned; gives null when nothing matches, else the
	 * one value chosen by Max or Min.
	 */
	public static NSObject findValue(NSDictionary dict, String key, BoundType level) {
		
		if (level == BoundType.All) {
			throw new IllegalStateException("Level musn't be All");
		}
		
		ArrayList<Pair<NSObject, Integer>> result = findValues(dict, key, level);
		NSObject value = null;
		if (result != null && result.size() > 0) {
			value = result.get(0).getLeft();
		} 
		
		return value;
	}
	
	public static ArrayList<Pair<NSObject, Integer>> findAllValues(NSDictionary dict, String key) {	
		return findValues(dict, key, BoundType.All);
	}
	
	private static Map<Pair<String, Integer>, NSObject> flattenKeys(NSDictionary dict) {
		if (dict == null) {
			throw new InternalException(null,"Dictionary is null","INTERNAL_ERROR");
		}
		
		// Keys of the root dictionary are depth 0.
		int level = 0;	
		return flatten(dict, level);
	}
	
	/**
	 * IdentityHashMap compares pairs by identity, so the same key name at the same depth in
	 * different branches gives separate entries instead of overwriting. A dictionary value is
	 * stored under its own key and its contents are added too: {a:{b:1}} gives (a,0) to {b:1} and
	 * (b,1) to 1.
	 */
	private static Map<Pair<String, Integer>, NSObject> flatten(NSDictionary dict, int level) {
		Map<Pair<String, Integer>, NSObject> flatMap = new IdentityHashMap<>();
		Set<String> keys = new HashSet<String>(
				Arrays.asList(dict.allKeys()));
		
		for (String k : keys)	{
			NSObject value = dict.objectForKey(k);
			if (value instanceof NSDictionary) {
				// nested entries sit one level deeper than their parent key
				flatMap.putAll(flatten((NSDictionary)value, level + 1));
			}
			
			flatMap.put(ImmutablePair.of(k, level), value);
			
		}
		
		return flatMap;
	}

}
