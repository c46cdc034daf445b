package com.torlelin.image.xpath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * This class generates subsets of a given size from the list it is given
 * during construction. The items are returned as LinkedHashSet's, which means
 * each set can be iterated in an ordered manner which corresponds to the order
 * of items in the original list. Results are cached per size, so repeated
 * calls on the same instance reuse them.
 *
 * @param <E>
 *            the element type
 */
public class Permutations<E> {

	/**
	 * The number of subsets grows as 2^n. Twelve items already give 4095 non-empty subsets.
	 */
	private static final int MAX_SIZE = 12;

	private List<E> items;
	private Map<Integer, List<LinkedHashSet<E>>> map;
	public int size;

	/**
	 * Instantiates a new permutations class for the list. Lists with more than
	 * 12 elements are rejected.
	 *
	 */
	public Permutations(List<E> inputList) {
		map = new HashMap<>();
		this.items = inputList;
		size = items.size();
		if (size > MAX_SIZE) {
			throw new RuntimeException(
					"List with more then 12 elements is too long...");
		}
	}

	/**
	 * This function returns the sets of exactly the size specified, taken from
	 * the input list. The function differentiates between cases of 1, n (where
	 * n is the input list's size) and the general case, to avoid recursive
	 * calls when possible. Only the general case recurses.
	 */
	public List<LinkedHashSet<E>> getPermutations(int curCount) {
		// Valid counts are 1 to size, so an empty list rejects every count. There are C(size,
		// count) sets: size 4, count 2 gives 6.
		if (curCount >= 1 && curCount <= size) {
			if (this.map.containsKey(curCount)) {
				return this.map.get(curCount);
			}

			List<LinkedHashSet<E>> results = new ArrayList<>();

			if (curCount == size) {
				results.add(new LinkedHashSet<E>(items));
			} else if (curCount == 1) {
				for (int i = 0; i < size; i++) {
					LinkedHashSet<E> tmp = new LinkedHashSet<>();
					tmp.add(items.get(i));
					results.add(tmp);
				}
			} else {
				results = new ArrayList<>();
				// i stops at size-curCount, so enough items remain after i to fill the set. With
				// size 4 and count 2, i runs 0..2.
				for (int i = 0; i <= (size - curCount); i++) {
					ArrayList<E> remains = new ArrayList<>(items);

					// keep only the items after index i
					int k = i;
					// Removes indices i down to 0, leaving only the items after index i.
					while (k >= 0) {
						remains.remove(k--);
					}

					// Each i gets a fresh instance, so the recursive results are not cached on
					// this one.
					Permutations<E> p2 = new Permutations<>(remains);
					for (Iterator<LinkedHashSet<E>> iterator = p2
							.getPermutations(curCount - 1).iterator(); iterator.hasNext();) {
						LinkedHashSet<E> l = iterator.next();
						LinkedHashSet<E> tmp = new LinkedHashSet<>();
						tmp.add(items.get(i));
						// Equal items collapse in the LinkedHashSet, so duplicates in the input
						// yield sets smaller than curCount.
						tmp.addAll(l);
						results.add(tmp);
					}
				}
			}

			// The cached list itself is returned, so a caller that changes it changes later
			// results for that count.
			this.map.put(curCount, results); // save results to cache for
												// re-usability
			return this.map.get(curCount);
		}

		throw new IndexOutOfBoundsException(
				"Can only generate permutations for a count between 1 to "
						+ size);
	}

}
