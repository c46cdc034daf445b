/*
 * Daemon loop that rereads the STLOGGER_ENABLEMENT project property and rebuilds LoggerBase's
 * shared enable and disable sets for tags, classes and packages. Each section separated by a
 * semicolon names a set type and lists +, - or ? items; each item becomes (name, level) pairs. A
 * section's sets are replaced only when they differ from the current ones. Any change moves
 * lastConfigUpdate forward so that loggers recompute their cached verdicts.
 */
package com.torlelin.logging;

import static com.torlelin.logging.LoggerBase.*;

import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.torlelin.utils.Waiter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;

final class LoggingConfigUpdater extends Thread {

	LoggingConfigUpdater(String name) {
		super(name);
	}

	@Override
	public void run() {
		String pattern = ProjectProperty.STLOGGER_ENABLEMENT.toString()
				+ "=[tags:[+tag1[>=level1]][+tag2[>=level2]]...[-tagM[<=levelM]][-tagN[<=levelN]]...];[classes:[+class1[>=level1]][+class2[>=level2]]...[-classM[<=levelM]][-classN[<=levelN]]...];[packages:[+package1[>=level1]][+package2[>=level2]]...[-packageM[<=levelM]][-packageN[<=levelN]]...]";

		while (true) {
			boolean anyChangesDetected = false;
			try {
				// An empty or missing value leaves every set as it is, so removing the property
				// does not clear the rules.
				String tagValue = DeviceSelection.getInstance().getProjectProperties().getValue(ProjectProperty.STLOGGER_ENABLEMENT);
				if (!StringUtils.isEmpty(tagValue)) {
					for (String classesAndTags : tagValue.split(";")) {
						String[] splitByTypes = classesAndTags.split(":");
						// A section without exactly one colon, such as "tags" or "a:b:c", is
						// skipped after printing the pattern.
						if (splitByTypes.length != 2) {
							// Not the correct pattern
							logger.warn("The pattern is:\n" + pattern);
							continue;
						}

						Set<Object> disabledArr = new HashSet<>(), enabledArr = new HashSet<>();
						HashSet<Object> previousDisabled, previousEnabled;
						String sectionName;

						if ("tags".equalsIgnoreCase(splitByTypes[0])) {
							// Copies are taken because sameAfterRemoval empties or shrinks its
							// first argument.
							previousDisabled = new HashSet<>(disabledTags);
							previousEnabled = new HashSet<>(enabledTags);
							sectionName = "tag";
						} else if ("classes".equalsIgnoreCase(splitByTypes[0])) {
							previousDisabled = new HashSet<>(disabledClasses);
							previousEnabled = new HashSet<>(enabledClasses);
							sectionName = "class";
						} else if ("packages".equalsIgnoreCase(splitByTypes[0])) {
							previousDisabled = new HashSet<>(disabledPackages);
							previousEnabled = new HashSet<>(enabledPackages);
							sectionName = "package";
						} else {
							logger.warn("Unknown set-type name " + splitByTypes[0] + " ; The pattern is:\n" + pattern);
							continue;
						}


						List<Integer> operatorCharIndexes = new ArrayList<>();
						collectCharIndexes(operatorCharIndexes, '+', splitByTypes[1]);
						collectCharIndexes(operatorCharIndexes, '-', splitByTypes[1]);
						collectCharIndexes(operatorCharIndexes, '?', splitByTypes[1]);
						// Each item runs from its +, - or ? to the next one; the length sentinel
						// closes the last item. Names containing +, - or ? are cut there, and text
						// before the first operator is ignored.
						Collections.sort(operatorCharIndexes);
						operatorCharIndexes.add(splitByTypes[1].length());

						for (int i = 0; i < operatorCharIndexes.size() - 1; ++i) {
							int boundary = operatorCharIndexes.get(i);
							// Example: for "+Foo>=info-Bar" the sorted indexes are 0, 10 and the
							// sentinel 14. This gives "Foo>=info" to enable and "Bar" to disable.
							String item = splitByTypes[1].substring(boundary + 1, operatorCharIndexes.get(i + 1));

							switch (splitByTypes[1].charAt(boundary)) {
								case '?':
									/* A "neutral" state, same as not having the given item in any list. */
									break;
								case '+':
									/* We want to enable logging for this tag/class/package */
									enabledArr.addAll(toLevelPatterns(item));
									break;
								case '-':
									/* We want to disable logging for this tag/class/package */
									disabledArr.addAll(toLevelPatterns(item));
									break;
								default:
									logger.warn("The only allowed characters before " + sectionName + " name are +/-/?\nThe pattern is:\n" + pattern);
							}
						}

						// The whole section is replaced, so any item left out of the new value
						// drops out. When the new sets equal the current ones, the current sets
						// are kept.
						if (!sameAfterRemoval(previousDisabled, disabledArr)
								|| !sameAfterRemoval(previousEnabled, enabledArr)) {
							anyChangesDetected = true;
							if ("tags".equalsIgnoreCase(splitByTypes[0])) {
								disabledTags = disabledArr;
								enabledTags = enabledArr;
							} else if ("classes".equalsIgnoreCase(splitByTypes[0])) {
								disabledClasses = disabledArr;
								enabledClasses = enabledArr;
							} else if ("packages".equalsIgnoreCase(splitByTypes[0])) {
								disabledPackages = disabledArr;
								enabledPackages = enabledArr;
							}
						}
					}
				}
			} catch (Throwable t) {
				logger.error("An error occurred while parsing the value for " + ProjectProperty.STLOGGER_ENABLEMENT.toString() + "; The pattern is:\n" + pattern, t);
			}

			if (anyChangesDetected) {
				// One version bump covers changes in every section; loggers compare it against
				// their own lastVersion.
				lastConfigUpdate.set(System.currentTimeMillis());
			}

			// Runs after a failure too, so a bad value is parsed again, and its warning logged
			// again, on each cycle.
			Waiter.sleep(30000);
		}
	}

	/**
	 * A ">=" bound gives the named level and every higher one, e.g. "Foo>=warn" gives Foo at warn,
	 * error and fatal. A "<=" bound gives that level and every lower one, and an item with no
	 * bound gives all levels. When the level name is unknown, a warning is logged and the raw
	 * item, bound text included, is paired with all levels.
	 */
	private Collection<Pair<LogCategory, Integer>> toLevelPatterns(String item) {
		if (item.contains(">=")) {
			String[] elements = item.split(">=");
			for (Map.Entry<Integer, String> entry : levelNames.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(elements[1])) {
					return levelPairsFrom(elements[0], entry.getKey());
				}
			}
			logger.warn("The only supported log levels (after >=) are " + levelNames.values());
		} else if (item.contains("<=")) {
			String[] elements = item.split("<=");
			for (Map.Entry<Integer, String> entry : levelNames.entrySet()) {
				if (entry.getValue().equalsIgnoreCase(elements[1])) {
					return levelPairsUpTo(elements[0], entry.getKey());
				}
			}
			logger.warn("The only supported log levels (after <=) are " + levelNames.values());
		}

		return levelPairsFrom(item, Level.ALL_INT);
	}

	private Collection<Pair<LogCategory, Integer>> levelPairsUpTo(String tag, int highestLevelIncl) {
		// headMap excludes its key, so adding one makes the bound inclusive; "<=info" yields all,
		// trace, debug and info.
		return pairsForLevels(levelNames.headMap(highestLevelIncl + 1), tag);
	}

	/**
	 * Compares the sizes first, then removes setB from setA and checks that nothing is left; setA
	 * is changed as a side effect.
	 */
	private <T> boolean sameAfterRemoval(Set<T> setA, Set<T> setB) {
		if (setA.size() != setB.size()) {
			return false;
		}

		setA.removeAll(setB);
		return setA.isEmpty();
	}

	private void collectCharIndexes(List<Integer> collector, char c, String in) {
		int idx = -1;
		// Finds every position of c by restarting the search one past the previous hit.
		while ((idx = in.indexOf(c, idx + 1)) >= 0) {
			collector.add(idx);
		}
	}
}
