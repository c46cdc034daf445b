package com.torlelin.image.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Generates the sets of a given size that can be built from a list of at most
 * 12 elements, keeping the order of the list inside each set.
 */
public final class Permutations<E> {

	private List<E> items;
	public int count;
	private Map<Integer, List<LinkedHashSet<E>>> map = new HashMap<>();

	public Permutations(List<E> list) {
		this.items = list;
		this.count = list.size();

		// Size k yields C(n,k) sets; for n=12, k=6 that is 924.
		if (count > 12) {
			throw new RuntimeException(
					"List with more then 12 elements is too long...");
		}
	}
	
	/**
	 * Uses recursion to generate the sets; results are cached per size.
	 * 
	 * @param size
	 *            must be between 1 to N where N is the length of the list given
	 *            to the constructor.
	 * @return the sets of the given size
	 */
	public final List<LinkedHashSet<E>> permutations(int size) {
		if (size <= 0 || size > count) {
			throw new IndexOutOfBoundsException(
					"Can only generate permutations for a count between 1 to "
							+ count);
		}

		if (map.containsKey(size)) {
			return map.get(size);
		}

		List<LinkedHashSet<E>> results = new ArrayList<>();
		
		// Size n has exactly one set and size 1 has n sets, so neither needs recursion.
		if (size == count) {
			results.add(new LinkedHashSet<E>(items));
		} else if (size == 1) {
			for (int i = 0; i < count; i++) {
				LinkedHashSet<E> hs = new LinkedHashSet<>();
				hs.add(items.get(i));
				results.add(hs);
			}
		} else {
			results = new ArrayList<>();
			// Item i heads each set and the rest come only from items after i, so order is kept
			// and no set repeats. For [a,b,c] and size 2 this gives ab, ac, bc.
			for (int i = 0; i <= count - size; i++) {
				// This copy works for any list given to the constructor.
				ArrayList<E> list = new ArrayList<>(items);
				// Removing from the highest index down keeps the lower indices still to be removed
				// valid.
				for(int j = i; j >= 0; j--) {
					list.remove(j);
				}
				
				Permutations<E> gen = new Permutations<E>(list);
				for (LinkedHashSet<E> similar : gen.permutations(size - 1)) {
					LinkedHashSet<E> permutated = new LinkedHashSet<>();
					permutated.add(items.get(i));
					permutated.addAll(similar);
						
					results.add(permutated);
				}
			}
		}
		
		// Later calls return this same cached list, so changes made by a caller persist.
		map.put(size, results);
		
		return map.get(size);
	}

}
