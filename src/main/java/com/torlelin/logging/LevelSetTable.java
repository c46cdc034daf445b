package com.torlelin.logging;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A table of (category, level) pairs grouped by log level. Adding a tag adds
 * a pair for it under every known level.
 */
class LevelSetTable {
	final LoggerBase owner;
	/**
	 * One set per level in levelNames, each pairing this table's categories with that level, ready
	 * to intersect with the global filter sets.
	 */
	private Map<Integer, Set<Pair<LogCategory, Integer>>> pairsByLevel;

	LevelSetTable(final LoggerBase owner) {
		this.owner = owner;
		this.pairsByLevel = new HashMap<>();
		for (int key : LoggerBase.levelNames.keySet()) {
			this.pairsByLevel.put(key, new HashSet<>());
		}
	}

	final void add(String tag) {
		for (int level : LoggerBase.levelNames.keySet()) {
			Pair<LogCategory, Integer> pair = LoggerBase.pairOf(tag, level);
			// Only levels present in levelNames have a set; get returns null for any other level.
			this.pairsByLevel.get(level).add(pair);
		}
	}

	final Set<Pair<LogCategory, Integer>> get(int level) {
		return pairsByLevel.get(level);
	}

	/**
	 * add always fills every level, so the lowest-level entry alone shows whether a tag is
	 * present.
	 */
	final boolean containsLowestLevel(String tag) {
		return pairsByLevel.get(LoggerBase.levelNames.firstKey()) // Get the lowest level
				.contains(LoggerBase.pairOf(tag, LoggerBase.levelNames.firstKey())); // check if the pair (tag, lowest level) exists
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("[");
		String levelSeparator = "(";
		// Levels appear in HashMap order, not sorted.
		for (Map.Entry<Integer, Set<Pair<LogCategory, Integer>>> levelEntry : pairsByLevel.entrySet()) {
			result.append(levelSeparator);
			levelSeparator = ", (";

			String tagSeparator = "";
			for (Pair<LogCategory, Integer> leftPair : levelEntry.getValue()) {
				result.append(tagSeparator).append(leftPair.getLeft());
				tagSeparator = ", ";
			}

			result.append(")@").append(levelEntry.getKey());
		}
		result.append(']');
		return result.toString();
	}
}
