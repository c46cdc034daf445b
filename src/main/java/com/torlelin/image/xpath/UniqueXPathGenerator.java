/*
 * Builds an XPath expression that selects exactly one given view node. The constructor clones the
 * node's whole tree through a node source and records each original node with its clone in a
 * bimap. It then runs a recursive search on the clone: it tries the node's attributes singly, then
 * in subsets, then searches its children, and finally climbs to ancestors. After every change it
 * regenerates the XPath and counts the matches. A "necessityLevel" property on each clone records
 * that the node was visited and how much it helped. Pruning then retries smaller subsets that
 * still reach the best count. Errors are stored, not thrown, and results are read through the
 * getters.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.IosSessionHolder;
import com.torlelin.device.dump.AttributeBuilder;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class UniqueXPathGenerator {
	private static final Logger _log = Logger.getLogger(UniqueXPathGenerator.class);

	final static String NECESSITY_LEVEL = "necessityLevel";
	private final static String LEVEL_1 = "1";
	private final static String LEVEL_2 = "2";
	private final static String LEVEL_3 = "3";
	final static String LEVEL_4 = "4";
	final static String LEVEL_5 = "5";
	/**
	 * This limit is static, so every construction overwrites it for all generators, including the
	 * sub-generators created during the search.
	 */
	private static int iterationLimit = 1000;
	
	private final NodeSource matcher;
	/**
	 * Keys are the original nodes and values are their clones. A lookup on the original element
	 * gives the clone the search starts from, and a lookup on a query match gives the clone that
	 * match corresponds to.
	 */
	private final BiMap<ViewNode, ViewNode> matchMap = HashBiMap.<ViewNode, ViewNode>create();
	private ViewNode originalElement;
	private ViewNode clonedRoot;
	private ViewNode clonedElement;
	private ViewNode currentElement;
	private Exception lastException = null;
	private long duration = -1;
	/**
	 * Holds the most recent query result. The sibling step of searchElement reads it to find nodes
	 * the current XPath cannot yet tell apart.
	 */
	private Set<ViewNode> matchingElements = Collections.emptySet();
	/**
	 * Integer.MAX_VALUE means no match count has been recorded yet.
	 */
	private int bestCount = Integer.MAX_VALUE;
	/**
	 * Counts consecutive XPath updates that did not beat bestCount. It is reset on each
	 * improvement.
	 */
	private int noProgressCount = 0;

	private String xpath;

	private int iterations = 0;
	private final boolean necessityPruning;
	
	static {
		int limit = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.UNIQUE_XPATH_LIMIT);
		if (limit > 0) {
			iterationLimit = limit;
			_log.debug("Iterations limit loaded successfully: " + iterationLimit);
		} else {
			_log.debug("No iterations limit property. Will use default value: " + iterationLimit);
		}
	}

	UniqueXPathGenerator(ViewNode element, int limit) {
		this(element, true, limit, null);
	}

	/**
	 * 
	 * @param element The element for which the XPath must match uniquely.
	 * @param necessityPruning Whether pruning with the standard pruning algorithm should take place.
	 * @param iterations Limit of iterations without progress; values below 1 use the configured limit.
	 * @param matcher Node source for the cloned tree; the current device's one when null.
	 */
	UniqueXPathGenerator(ViewNode element, boolean necessityPruning, int iterations, NodeSource matcher) {
		if (matcher == null) {
			this.matcher = IosSessionHolder.getCurrentDevice().getCoordinateSystem();
		} else {
			this.matcher = matcher;
		}
		long start = System.currentTimeMillis();
		// A positive argument replaces the shared limit. Zero or a negative value reloads the
		// configured limit, and if that is not positive, the previous limit is kept.
		if (iterations > 0) {
			iterationLimit = iterations;
		} else {
			int limit = ImageStudioConfiguration.getInstance().getIntProperty(ProjectProperty.UNIQUE_XPATH_LIMIT);
			if (limit > 0) {
				iterationLimit = limit;
			}
		}
        ViewNode root = element;
        while (root.getParent() != null) {
        	root = root.getParent();
        }
        // The tree is cloned from the topmost ancestor, so the search can climb from the target to
        // the root. The root kept in clonedRoot is this original root, which is the tree the
        // queries run against.
        root.copyTree(this.matcher, matchMap);
        
        clonedElement = matchMap.get(element);
        originalElement = element;
        clonedRoot = root;
        this.necessityPruning = necessityPruning;
        // A failure during the search is only recorded. getXPath then returns whatever XPath was
        // generated last, even if it does not yet match a single node.
        try {
			int bestCount = searchElement(clonedElement);
			if (bestCount < this.bestCount) {
				this.bestCount = bestCount;
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastException = e;
			_log.debug(lastException);
		}
        duration = System.currentTimeMillis() - start;
		// The duration is kept in milliseconds; integer division here logs whole seconds only.
		_log.debug("UniqueXPathGenerator Found XPath with " + bestCount + " matching elements after " + this.iterations +  " iterations and " + duration / 1000 + " seconds.");
		_log.debug("XPath is: " + xpath);
    }

	private boolean hasNecessityLevel(ViewNode current) {
		String prop = current.getPropertyValue(NECESSITY_LEVEL);
		return prop != null;
	}

	private int searchElement(ViewNode current) {
		currentElement = current;
		int bestCount = this.bestCount;
		Map<String, DumpAttribute> propertyMap = current.getPropertyMap();
        // Marking the node at level 2 before any attribute is tried stops hasNecessityLevel from
        // letting the recursion visit it again.
        current.setProperty(NECESSITY_LEVEL, new AttributeBuilder().withType(NECESSITY_LEVEL).withValue(LEVEL_2).build());
        updateXPath();
		// Greedy pass: each attribute is added in turn and kept only if it lowers the global match
		// count. Otherwise it is removed again. An improvement raises the node to level 4.
		for (String string : propertyMap.keySet()) {
			current.setProperty(string, propertyMap.get(string));
			int updateXPathCount = 0;
			try {
				updateXPathCount = updateXPath();
			} catch (Exception e) {
				current.removeProperty(string);
				lastException = e;
				updateXPath();
				throw e;
			}
			if (updateXPathCount < this.bestCount) {
				this.bestCount = updateXPathCount;
				bestCount = updateXPathCount;
				current.setProperty(NECESSITY_LEVEL, new AttributeBuilder().withType(NECESSITY_LEVEL).withValue(LEVEL_4).build());
				// A single match is the goal, so the search prunes this node and stops at once.
				if (updateXPathCount == 1) {
					pruneElement(current);
					return updateXPathCount;
				}
			} else {
				current.removeProperty(string);
			}
		}
		
		List<DumpAttribute> attributes = new ArrayList<DumpAttribute>();
		DumpAttribute necessityLevelAttribute = null;
		for (DumpAttribute dumpAttribute : current.getPropertiesMatching(NameFilter.ALL)) {
			if (dumpAttribute.getType().equals(NECESSITY_LEVEL)) {
				necessityLevelAttribute = dumpAttribute;
			} else {
				attributes.add(dumpAttribute);
			}
		}
		// Tries the attribute sets Permutations yields for sizes 1 through size. Each set's
		// attributes are added on top of the node one at a time, and the search stops as soon as a
		// count equals the best found so far.
		Permutations<DumpAttribute> permutations = new Permutations<DumpAttribute>(new ArrayList<DumpAttribute>(attributes));
		atts:
		for (int i=1; i<=permutations.size; i++) {
			List<? extends Set<DumpAttribute>> combinations = permutations.getPermutations(i);
			for (Set<DumpAttribute> set : combinations) {
					current.getPropertyMap();
				if (necessityLevelAttribute != null) {
					current.setProperty(necessityLevelAttribute.getType(), necessityLevelAttribute);
				} else {
					Exception exception = new Exception();
					_log.warn("No necProp in element.", exception);
				}
				for (DumpAttribute dumpAttribute : set) {
					current.setProperty(dumpAttribute.getType(), dumpAttribute);
					int updateXPathCount = updateXPath();
					if (updateXPathCount == this.bestCount) {
						break atts;
					}
				}
			}
		}
		
		// Children already carrying a necessity level were visited earlier and are skipped. A
		// child that lowers the count raises this node to level 3, unless it is already at level 3
		// or higher.
		for (ViewNode child : current.getChildren()) {
			if (hasNecessityLevel(child)) {
				continue;
			}
			
			int childCount = searchElement(child);
			if (childCount < bestCount) {
				bestCount = childCount;
				if (Integer.parseInt(current.getPropertyValue(NECESSITY_LEVEL)) < 3) {
					current.setProperty(NECESSITY_LEVEL, new AttributeBuilder().withType(NECESSITY_LEVEL).withValue(LEVEL_3).build());
				}
				if (childCount == 1) {
					return childCount;
				}
			} else if (childCount == Integer.MAX_VALUE) {
				return childCount;
			}
		}
		if (current.getParent() == null && bestCount > 1) {
			_log.warn("Weird, this element seems like the root but we still don't have a single match. Is the cloned tree properly linked?");
		}
		
		// Runs only when the parent has not been visited yet. It looks for siblings of current
		// that the present XPath matches equally well.
		if (current.getParent() != null && !hasNecessityLevel(current.getParent())) {
			int initialComplexity = 0;
			ViewNode currentDeep = clonedElement;
			// Counts the steps from the target clone up to current's parent. When current is the
			// target itself, the count is 1.
			while (true) {
				if (currentDeep != current.getParent()) {
					currentDeep = (ViewNode) currentDeep.getParent();
					initialComplexity++;
				} else {
					break;
				}
			}			HashSet<ViewNode> mappedSet = new HashSet<ViewNode>();
			// Maps each original-tree match to its clone and climbs one step fewer than
			// initialComplexity. Nodes that end up under current's parent are siblings the XPath
			// cannot tell apart. A match too shallow to climb throws and is skipped.
			Iterator<ViewNode> iterator = matchingElements.iterator();
			while (iterator.hasNext()) {
				mappedSet.add(matchMap.get(iterator.next()));
			}
			HashSet<ViewNode> currentsiblings = new HashSet<ViewNode>();
			Iterator<ViewNode> mappedIterator = mappedSet.iterator();
			then:
			while (mappedIterator.hasNext()) {
				ViewNode matchingElement = mappedIterator.next();
				try {
					for (int i = 1; i < initialComplexity; i++) {
						matchingElement = (ViewNode) matchingElement.getParent();
					}
					if (matchingElement.getParent() == current.getParent()) {
						currentsiblings.add(matchingElement);
					}
				} catch (Exception e) {
					_log.trace(e);
					continue;
				}
			}
			
			// Starts at 1 to count current itself. Each indistinguishable sibling is marked level
			// 1, so pruning and the child search leave it out.
			int sameAsCurrentCount = 1;
			for (ViewNode child : current.getParent().getChildren()) {
				if (child == current || !currentsiblings.contains(child)) {
					continue;
				}
				sameAsCurrentCount++;
				child.setProperty(NECESSITY_LEVEL, new AttributeBuilder().withType(NECESSITY_LEVEL).withValue(LEVEL_1).build());
			}
			if (sameAsCurrentCount > 1) {
				pruneElement(current);
				ViewNode currentParent = current.getParent();	
				currentParent.refresh();
				UniqueXPathGenerator subgenerator = new UniqueXPathGenerator(currentParent, necessityPruning, iterationLimit, this.matcher);
				String wildcards = Strings.repeat( "/*", initialComplexity);
				String parentXPath = subgenerator.getXPath();
				iterations += subgenerator.iterations;
				if (lastException == null) {
					lastException = subgenerator.lastException;
				}
				String saveXPath = xpath;
				for (int i=0; i<=bestCount; i++) {
					xpath = "(" + parentXPath + saveXPath.replace("//*", wildcards) + ")[" + (i+1) + "]";
					// Returns 1 for the first position whose query contains the original element.
					// If none does, the plain XPath is restored and the current count returned.
					if (queryMatches().contains(originalElement)) {
						return 1;
					}
				}
				xpath = saveXPath;
				return  bestCount;
			}
			
			// With no indistinguishable siblings, the search climbs to the parent. An improvement
			// there raises this node to level 3, just as a child's improvement does.
			int updateXPath = searchElement(current.getParent());
			if (updateXPath < bestCount) {
				bestCount = updateXPath;
				if (Integer.parseInt(current.getPropertyValue(NECESSITY_LEVEL)) < 3) {
					current.setProperty(NECESSITY_LEVEL, new AttributeBuilder().withType(NECESSITY_LEVEL).withValue(LEVEL_3).build());
				}
				if (updateXPath == 1) {
					return updateXPath;
				}
			} else if (updateXPath == Integer.MAX_VALUE) {
				return updateXPath;
			}
		} else {
			// The parent was already visited, or there is no parent. A node still at level 2
			// contributed nothing and drops to level 1.
			if (current.getPropertyValue(NECESSITY_LEVEL).equals(LEVEL_2)) {
				current.setProperty(NECESSITY_LEVEL, new AttributeBuilder().withType(NECESSITY_LEVEL).withValue(LEVEL_1).build());
			}
		}
		pruneElement(current);
		return bestCount;
	}
	
	/**
	 * Tries smaller combinations of this node's own attributes and of its children above level 1.
	 * The search stops at the first combination whose count equals the best so far. It does
	 * nothing when pruning is disabled.
	 */
	private void pruneElement(ViewNode current) {
		if (!necessityPruning) {
			return;
		}
		List<Object> attributes = new ArrayList<Object>();
		for (ViewNode child : current.getChildren()) {
			if (child.containsProperty(NECESSITY_LEVEL) && !child.getPropertyValue(NECESSITY_LEVEL).equals(LEVEL_1)) {
				attributes.add(child);
			}
		}
		DumpAttribute necessityLevelAttribute = null;
		for (DumpAttribute dumpAttribute : current.getPropertiesMatching(NameFilter.ALL)) {
			if (dumpAttribute.getType().equals(NECESSITY_LEVEL)) {
				necessityLevelAttribute = dumpAttribute;
			} else {
				attributes.add(dumpAttribute);
			}
		}
		Permutations<Object> permutations = new Permutations<Object>(new ArrayList<Object>(attributes));
		atts:
		for (int i=1; i<=permutations.size; i++) {
			List<? extends Set<Object>> combinations = permutations.getPermutations(i);
			for (Set<Object> set : combinations) {
					current.getPropertyMap();
				current.refresh();
				if (necessityLevelAttribute != null) {
					current.setProperty(necessityLevelAttribute.getType(), necessityLevelAttribute);
				} else {
					Exception exception = new Exception();
					_log.warn("No necProp in element.", exception);
				}
				for (Object dumpAttribute : set) {
					if (dumpAttribute instanceof DumpAttribute) {
						current.setProperty(((DumpAttribute)dumpAttribute).getType(), (DumpAttribute)dumpAttribute);
					} else if (dumpAttribute instanceof ViewNode) {
						((ViewNode)dumpAttribute).setParent(current);
					}
				}
				int updateXPathCount = updateXPath();
				if (updateXPathCount == this.bestCount) {
					break atts;
				}
			}
		}
	}

	int getBestCount() {
		return bestCount;
	}

	public long getDuration() {
		return duration;
	}

	Exception getException() {
		return lastException;
	}

	private int updateXPath() {
		iterations++;
		try {
			XPathGenerator xpathGenerator = new XPathGenerator(clonedElement, currentElement);
			xpath = "//*" + xpathGenerator.getXPath();
		} catch (Exception e) {
			_log.error(e);
		}
		Set<ViewNode> queryMatches = queryMatches();
		int newBestCount = queryMatches.size();
		if (newBestCount < this.bestCount) {
			noProgressCount = 0;
		} else if (newBestCount >= this.bestCount) {
			noProgressCount++;
		}
		// A non-empty result that lacks the original element, or an empty result, throws. Such a
		// result would mean the clone's attributes no longer describe the target.
		if (queryMatches.size() > 0 && !queryMatches.contains(originalElement)) {
			throw new RuntimeException("Unexpected: Current XPath doesn't match original element: " + xpath);
		} else if (queryMatches.size() < 1) {
			throw new RuntimeException("Unexpected: Current XPath doesn't match any element: " + xpath);
		}
		// With a limit of 1000, the 1001st consecutive update without progress throws. This ends
		// the search through the constructor's catch.
		if (noProgressCount > iterationLimit) {
			noProgressCount = 0;
			throw new RuntimeException("Too many iterations with no progress (" + iterationLimit + ").\n" +
					"Please contact " + DeviceSelection.getSupportContact() + " for a solution to this problem.");
		}
		return queryMatches.size();
	}

	private Set<ViewNode> queryMatches() {
		// Queries the tree rooted at clonedRoot with visible set to true and no sorting. The
		// result is also kept in matchingElements for the sibling step.
		ViewNode[] foundElements = ElementLocator.getInstance().findElements(xpath, clonedRoot, true, false);
		HashSet<ViewNode> hashSet = new HashSet<ViewNode>();
		Collections.addAll(hashSet, foundElements);
		matchingElements = hashSet;
		return hashSet;
	}
	
	public String getXPath() {
		return xpath;
	}

	int getIterations() {
		return iterations;
	}

}
