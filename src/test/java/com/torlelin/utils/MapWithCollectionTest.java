package com.torlelin.utils;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Test;

public class MapWithCollectionTest {

	@Test
	public void toArrayMapGivesArraysOfTheValueType() {
		MapWithCollection<String, String> names = MapWithCollection.newListBased(ArrayList::new);
		names.add("fruit", "apple");
		names.add("fruit", "pear");
		Map<String, String[]> arrays = names.toArrayMap(String[]::new);
		String[] fruit = arrays.get("fruit");
		assertArrayEquals(new String[] { "apple", "pear" }, fruit);
	}
}
