/*
 * Lists every subset of a given size drawn from at most 12 items, each as a LinkedHashSet that
 * keeps the items' list order, and caches the result for each size per instance. Size-n subsets
 * are built by taking each item in turn as the first member and recursing on the items after it
 * for size n-1.
 */
package com.torlelin.image.xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Combinations<E> {
	
	private List<E> items;
	/**
	 * Number of items; valid sizes for combinations run from 1 to count.
	 */
	public int count;
	private Map<Integer,List<LinkedHashSet<E>>> map = new HashMap<Integer, List<LinkedHashSet<E>>>();
	
	public Combinations(List<E> items) {
		this.items = items;
		count = items.size();
		if (count > 12) {
			throw new RuntimeException("List with more then 12 elements is too long...");
		}
	}
	
	public List<LinkedHashSet<E>> combinations(int n) {
		if (n < 1 || n > count)
			throw new IndexOutOfBoundsException("Can only generate permutations for a count between 1 to " + count);
		// Cached lists are returned as they are, so callers share them and must not modify them.
		if (map.containsKey(n)) {
			return map.get(n);
		}
		
		List<LinkedHashSet<E>> combinations = new ArrayList<LinkedHashSet<E>>();
		if (n == count) {
			combinations.add(new LinkedHashSet<E>(items));
		} else if (n == 1 ) {
			for (int i=0; i<count; i++) {
				LinkedHashSet<E> newLongerCombination = new LinkedHashSet<E>();
				newLongerCombination.add(items.get(i));
				combinations.add(newLongerCombination);
			}
		} else {
			combinations = new ArrayList<LinkedHashSet<E>>();
			// i stops at count-n so enough items remain after it: [a,b,c] with n=2 gives {a,b} and
			// {a,c} for i=0, then {b,c} for i=1. The clone requires items to be an ArrayList.
			for (int i=0; i <= count-n; i++) {
				@SuppressWarnings("unchecked")
				ArrayList<E> newItems = (ArrayList<E>) ((ArrayList<E>) items).clone();
				int j = i;
				// Removes indexes i down to 0, highest first, so earlier removals do not shift
				// later ones, and only the items after i remain.
				while (j >= 0) {
					newItems.remove(j);
					j--;
				}
				List<LinkedHashSet<E>> nextComb = new Combinations<E>(newItems).combinations(n-1);
				for (LinkedHashSet<E> entry : nextComb) {
					LinkedHashSet<E> newLongerCombination = new LinkedHashSet<E>();
					newLongerCombination.add(items.get(i));
					newLongerCombination.addAll(entry);
					combinations.add(newLongerCombination);
				}
			}
		}
		map.put(n, combinations);
		return map.get(n);
	}
}
