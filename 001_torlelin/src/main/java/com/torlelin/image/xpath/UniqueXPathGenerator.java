/*
 * Searches for an XPath that picks out one UI element, or as few elements as possible, and runs
 * the whole search inside the constructor. It works on a filtered copy of the tree made by
 * ElementTreeCopier. refine adds and strips properties and children on those copies, XPathBuilder
 * turns the copies around current into an expression, and evaluateXPath checks that expression
 * against the original tree through ElementLocator. Each visited copy is marked with a
 * "nesecityLevel" property, and applyLevels prunes a copy to the fewest parts that still give the
 * best count. Callers read the outcome afterwards through getXPath2, getMatchCount and
 * getException.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.AttributeFilterProvider;
import com.torlelin.dump.model.ElementProperty;
import com.torlelin.dump.model.PropertyBuilder;
import com.torlelin.dump.model.UiDump;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.DeviceSelection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class UniqueXPathGenerator {

	private final static Logger _log = Logger.getLogger(UniqueXPathGenerator.class);

	private final ElementTreeCopier treeCopier;
	private final AttributeFilter attributeFilter;
	/**
	 * Static, so every generator shares it: the block below loads it once from
	 * "uxpath.noprogress.limit", and each constructor overwrites it again; 1000 stays if the
	 * property is missing or not an integer.
	 */
	private static int noProgressLimit = 1000;
	static {
		try {
			if (ImageStudioConfiguration.getInstance2().getProperty3("uxpath.noprogress.limit") != null) {
				noProgressLimit = Integer.parseInt(ImageStudioConfiguration.getInstance2().getProperty3("uxpath.noprogress.limit"));
                _log.debug("Iterations limit loaded sucessfuly: " + noProgressLimit);
			} else {
                _log.debug("No iterations limit property. Will use default value: " + noProgressLimit);
            }
		} catch (Exception e) {
			_log.error("Failed to parse iterations limit property. Will use default value: " + noProgressLimit, e);
		}
	}
	/**
	 * target is the original element and parent is the tree that XPaths run against; root is the
	 * copy of target, not of the tree top.
	 */
	private UiDump target;
	private UiDump parent;
	private UiDump root;
	private UiDump current;
	private Exception exception = null;
	private long duration = -1;
	private Set<UiDump> matchedElements = Collections.emptySet();
	
	/**
	 * Smallest match count found so far; Integer.MAX_VALUE means no count has been recorded yet.
	 */
	private int bestCount = Integer.MAX_VALUE;
	private int i = 0;
	private String xpath;
	/**
	 * Evaluations in a row that did not lower bestCount; evaluateXPath throws once this exceeds
	 * noProgressLimit.
	 */
	private int noProgressCount = 0;

	private final boolean prioritizeLevels;

    public UniqueXPathGenerator(UiDump element, int noProgressCount) {
		this(element, true, noProgressCount, null);
	}

	public UniqueXPathGenerator(UiDump logicalElement, boolean prioritizeLevels, int noProgressCount, AttributeFilter attributeFilter) {
		if (attributeFilter == null) {
			this.attributeFilter = AttributeFilterProvider.getInstance().getDefaultFilter();
		} else {
			this.attributeFilter = attributeFilter;
		}
		
		long t1 = System.currentTimeMillis();
		// A positive argument wins; otherwise the property is read again, and a missing or
		// unparsable value leaves the earlier limit in place.
		if (noProgressCount > 0) {
			noProgressLimit = noProgressCount;
		} else {
			try {
				noProgressLimit = Integer.parseInt(ImageStudioConfiguration.getInstance2().getProperty3("uxpath.noprogress.limit"));
			} catch (Exception e) {
			}
		}
		
		this.treeCopier = new ElementTreeCopier(logicalElement, this.attributeFilter);
		this.root = treeCopier.getRootCopy();
		this.target = logicalElement;
		this.parent = logicalElement.getRoot();
		this.prioritizeLevels = prioritizeLevels;
		// Failures are stored, not thrown, so callers must check getException; xpath keeps the
		// last expression that was built.
		try {
			int currentCount = refine(root);
			if (currentCount < bestCount) {
				bestCount = currentCount;
			}

		} catch (Exception e) {
            e.printStackTrace();
			exception = e;
			_log.debug(exception);
		}
		duration  = System.currentTimeMillis() - t1;
		_log.debug("UniqueXPathGenerator Found XPath with " + bestCount + " matching elements after " + i + " iterations and " + duration/1000 + " seconds.");
		_log.debug("XPath is: " + xpath);
	}
	
	/**
	 * Any nesecityLevel value marks a copy as visited or as an excluded sibling, so the child and
	 * parent recursion never returns to it.
	 */
	private boolean hasLevel(UiDump e) {
		return e.getPropertyValue("nesecityLevel") != null;
	}
	
	/**
	 * Looks for the smallest number of matches for the XPath built around {@code current},
	 * trying its properties first, then its children and then its ancestors.
	 * @param current the element copy being refined
	 * @return the best match count found
	 */
	private int refine(UiDump current) {
		int bestCurrent;
		this.current = current;

		bestCurrent = bestCount;
		int newBest = Integer.MAX_VALUE;
		LinkedHashMap<String, ElementProperty> keep = (LinkedHashMap<String, ElementProperty>) ((LinkedHashMap<String, ElementProperty>) current.getProperties()).clone();
		current.getProperties().clear();
		// Level "2" means visited with nothing proven useful yet; it rises to "4" when one of the
		// copy's own properties lowers the count, and to at least "3" when a child or ancestor
		// does.
		current.getProperties().put("nesecityLevel", new PropertyBuilder().type("nesecityLevel").value("2").build());
		newBest = evaluateXPath();
		// A property stays only if it strictly lowers bestCount: with bestCount at 5, a property
		// giving 5 is removed, one giving 2 is kept, and one that then gives 1 prunes the copy and
		// ends the search.
		for (String key : keep.keySet()) {
			((LinkedHashMap<String, ElementProperty>) current.getProperties()).put(key, keep.get(key));
			try {
				newBest = evaluateXPath();
			} catch (Exception e) {
				current.getProperties().remove(key);
				exception = e;
				evaluateXPath();
                throw e;
			}

			if (newBest < bestCount) {
				bestCount = newBest;
				bestCurrent = newBest;
				ElementProperty level = new PropertyBuilder().type("nesecityLevel").value("4").build();
				current.getProperties().put("nesecityLevel", level);
				if (newBest == 1) {
					applyLevels(current);
					return newBest;
				}
			} else {
				current.getProperties().remove(key);
			}
			
		}
		
		// Go over sub-sets:
		List<ElementProperty> attributes = new ArrayList<ElementProperty>();
		ElementProperty nesecityLevelAttribute = null;
		for (ElementProperty attr : current.getProperties().values()) {
			if (attr.getType().equals("nesecityLevel")) {
				nesecityLevelAttribute = attr;
			} else {
				attributes.add(attr);
			}
		}
		
		Combinations<ElementProperty> allPossibleCombinations = new Combinations<ElementProperty>(new ArrayList<ElementProperty>(attributes));
		boolean foundBest = false;
		for (int size = 1; size <= allPossibleCombinations.count; size++) {
			foundBest = false;
			List<LinkedHashSet<ElementProperty>> elementCombinations = allPossibleCombinations.combinations(size);
			for (Set<ElementProperty> combo : elementCombinations) {
				current.getProperties().clear();
				current.getProperties().put(nesecityLevelAttribute.getType(), nesecityLevelAttribute);
				for (ElementProperty attr : combo) {
					current.getProperties().put(attr.getType(), attr);
					int evaluatedResult = evaluateXPath();
					if (evaluatedResult == bestCount) {
						foundBest = true;
						break;
					}
				}
				if (foundBest) break;
			}
			if (foundBest) break;
		}
		
		// A lower child result raises this copy to at least level "3"; a result of 1 ends the
		// search, and Integer.MAX_VALUE (no count recorded) is passed straight up.
		for (UiDump child : current.getChildren()) {
			if (!hasLevel(child)) {
				int childNewBest = refine(child);
				if (childNewBest < bestCurrent) {
					bestCurrent = childNewBest;
					
					if (Integer.parseInt(current.getPropertyValue("nesecityLevel"))<3) {
						ElementProperty levelAttr = new PropertyBuilder().type("nesecityLevel").value("3").build();					
						current.getProperties().put("nesecityLevel", levelAttr);
					}
					if (childNewBest == 1) {
						return childNewBest;
					}
				} else if (childNewBest == Integer.MAX_VALUE) {
					return childNewBest;
				}
			}
		}
		
		// A child's parent is already marked by this point, so only root and its ancestors take
		// this climbing step.
		if (current.getParent() != null && !hasLevel(current.getParent())) {
			// Check relative path
			UiDump tempParent = this.root;
			// Counts the steps from root up to current's parent: 1 when current is root, 2 when
			// current is root's parent.
			int parentDepth = 0;
			while (tempParent != current.getParent()) {
				tempParent = tempParent.getParent();
				parentDepth++;
			}
			
			// Copies of the currently matching elements
			HashSet<UiDump> matchingElements = new HashSet<UiDump>();
			for (UiDump matchedOriginal : matchedElements) {
				matchingElements.add(treeCopier.getCopies().get(matchedOriginal.hashCode()));
			}
			HashSet<UiDump> filteredMatches = new HashSet<UiDump>();
			for (UiDump matchedElement : matchingElements) {
				UiDump tempMatchParent = matchedElement;
				try {
					// Climbs each match to current's depth; a null parent on the way throws and
					// drops that match.
					for (int i = 1; i < parentDepth; i++) {
						tempMatchParent = tempMatchParent.getParent();
					}
					if (tempMatchParent.getParent() == current.getParent()) {
						filteredMatches.add(tempMatchParent);
					}
				} catch (Exception e) {
					// this matched element is not under parent
				}
			}
			
			// Count the siblings of current that also match and mark them
			int parentCount = -1;
			int siblingCount = 1;
			for (UiDump sibling : current.getParent().getChildren()) {
				if (sibling == current ) {
					parentCount += siblingCount;
				} else if (filteredMatches.contains(sibling)) {
					siblingCount++;
					sibling.getProperties().put( "nesecityLevel", new PropertyBuilder().type("nesecityLevel").value("1").build());
				}
			}
			// Another sibling also matches, so a nested generator finds an XPath for the parent
			// copy alone, with its children cleared, and this copy's path is appended to that
			// XPath with an index.
			if (siblingCount > 1) {
				applyLevels(current);
				UiDump eparent = current.getParent();
				eparent.clearChildren();
				UniqueXPathGenerator parentGenerator = new UniqueXPathGenerator(eparent, prioritizeLevels, noProgressLimit, attributeFilter);
				// now create the xpath for generator[matchIndex]
				String parent_star = "";
				for (int i = 0; i < parentDepth; i++) {
					parent_star += "/*";
				}
				String parentXPath = parentGenerator.getXPath2();
				
				i += parentGenerator.i;
				if (this.exception == null) {
					this.exception = parentGenerator.exception;
				}
				boolean foundXPath = false;
								
				// Try different matches
				String prevXPath = this.xpath;
				for (int i = 0 ; i <= bestCurrent; i++) {
					xpath = "(" + parentXPath + prevXPath.replace("//*", parent_star) + ")" + "[" + (i + 1) + "]";
					Set<UiDump> matches = findMatches();
					if (matches.contains(target)) {
						foundXPath = true;
						newBest = 1;
						break;
					}
				}
				if (foundXPath) {
					return newBest;
				} else {
					xpath = prevXPath;
					return bestCurrent;
				}
			} else {
				int parentNewBest = refine(current.getParent());
				if (parentNewBest < bestCurrent) {
					bestCurrent = parentNewBest;
					
					if (Integer.parseInt(current.getPropertyValue("nesecityLevel"))<3) {
						ElementProperty levelAttr = new PropertyBuilder().type("nesecityLevel").value("3").build();					
						current.getProperties().put("nesecityLevel", levelAttr);
					}
					if (parentNewBest == 1) {
						return parentNewBest;
					}
				} else if (parentNewBest == Integer.MAX_VALUE) {
					return parentNewBest;
				}	
			}
		} else {
			// At the top of the climb, a copy still at "2" contributed nothing and drops to "1".
			if (current.getPropertyValue("nesecityLevel").equals("2")) {
				ElementProperty levelAttr = new PropertyBuilder().type("nesecityLevel").value("1").build();					
				current.getProperties().put("nesecityLevel", levelAttr);
			}
		}
		applyLevels(current);
		return bestCurrent;
	}
	
	/**
	 * Reduces the properties and children kept on {@code current} to the smallest
	 * combination that still yields the best match count.
	 * @param current The current element in the subtree to take xpath from.
	 */
	private void applyLevels(UiDump current) {
		if (!prioritizeLevels) return;
		List<ElementProperty> attributes = new ArrayList<ElementProperty>();
		List<UiDump> elements = new ArrayList<UiDump>();
		// Only marked children above level "1" are candidates; the others are detached by
		// clearChildren once any subset is tried.
		for (UiDump child : current.getChildren()) {
			if (child.getProperties().containsKey("nesecityLevel")) {
				if (!child.getPropertyValue("nesecityLevel").equals("1"))
					elements.add(child);
			}
		}
		ElementProperty nesecityLevelAttribute = null;
		for (ElementProperty attr : current.getProperties().values()) {
			if (attr.getType().equals("nesecityLevel")) {
				nesecityLevelAttribute = attr;
			} else {
				attributes.add(attr);
			}
		}
		boolean foundParentXpath = false;
		List<Object> itemSet = new ArrayList<Object>();
		itemSet.addAll(elements);
		itemSet.addAll(attributes);
		Combinations<Object> allPossibleCombinations = new Combinations<Object>(new ArrayList<Object>(itemSet));
		// Rebuilds the copy from subsets of children and properties of growing size and keeps the
		// first subset whose count equals bestCount; if none does, the full set, tried last,
		// remains.
		for (int size = 1; size <= allPossibleCombinations.count; size++) {
			foundParentXpath = false;
			List<LinkedHashSet<Object>> attrCombinations = allPossibleCombinations.combinations(size);
			for (Set<Object> combo : attrCombinations) {
				current.getProperties().clear();
				current.clearChildren();
				current.getProperties().put(nesecityLevelAttribute.getType(), nesecityLevelAttribute);
				for (Object item : combo) {
					if (item instanceof ElementProperty) {
						ElementProperty attr = (ElementProperty) item;
						current.getProperties().put(attr.getType(), attr);
					} else if (item instanceof UiDump) {
						UiDump child = (UiDump) item;
						current.addChild(child);
					}
				}
				int evaluatedResult = evaluateXPath();
				if (evaluatedResult == bestCount) {
					foundParentXpath = true;
					break;
				}
			}
			if (foundParentXpath) break;
		}
	}

	public int getMatchCount() {
		return bestCount;
	}

	public long getDuration() {
		return duration;
	}
	
	public Exception getException() {
		return exception;
	}
	
	private int evaluateXPath() {
		i++;
		try {
			// A builder error is only logged, and the previous xpath is evaluated again.
			XPathBuilder xPathBuilder = new XPathBuilder(root, current);
			xpath = "//*" + xPathBuilder.getXPath();
		} catch (Exception e){
			_log.error(e);
		}
		
		Set<UiDump> matchedElements = findMatches();
		int count = matchedElements.size();
		if (count < bestCount) {
			noProgressCount = 0;
		} else if (count >= bestCount) {
			noProgressCount++;
		}
		// An expression that matches nothing, or matches only other elements, aborts the search.
		if (count > 0 && !matchedElements.contains(target)) {
			throw new RuntimeException(
					"Unexpected: Current XPath doesn't match original element: " + xpath);
		}
		if (count < 1) {
			throw new RuntimeException(
					"Unexpected: Current XPath doesn't match any element: " + xpath);
		}
		if (noProgressCount > noProgressLimit) {
			noProgressCount = 0;
			throw new RuntimeException(
					"Too many iterations with no progress (" + noProgressLimit + ")" + "." + "\n" + 
							"Please contact " + DeviceSelection.getSupportContact() + " for a solution to this problem.");
		}
		return count;
	}
	
	private Set<UiDump> findMatches() {
		
		try {
			// Runs against the original tree held in parent, so results can be compared with
			// target and stored for the ancestor step in refine.
			UiDump[] elements = 
				ElementLocator.getInstance().findElements(xpath, parent, true, false);
		
			HashSet<UiDump> matchingElements = new HashSet<UiDump>();
			for (UiDump el : elements) {
				matchingElements.add(el);
			}
			this.matchedElements = matchingElements;
			return matchingElements;
		} catch (Exception exc) {		
			throw exc;
		}	
	}
	
	public String getXPath2() {
		return xpath;
	}
	
	public int getIterations() {
		return i;
	}
}
