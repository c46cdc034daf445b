/*
 * Searches for an XPath that selects the target with as few other matches as possible, by toggling
 * attributes and nesecityLevel markers on a tree built by TreeCloner and re-querying after each
 * change. search first narrows the start node's own attributes, then recurses into unmarked
 * children and then the parent. XPathBuilder turns the markers into the xpath, and minMatches,
 * xpath and matchingElements carry the best state between calls.
 */
package com.torlelin.image.tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.log4j.Logger;

import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;

import com.torlelin.appconfig.AppConfiguration;

public class UniqueXPathGenerator
{
	private static final Logger _log = Logger.getLogger(UniqueXPathGenerator.class);
	/**
	 * Static, so a positive timeOut given to one constructor also applies to later generators.
	 */
	private static int noProgressLimit = 1000;

	static
	{
		try
		{
			if (AppConfiguration.getInstance().getProperty("uxpath.noprogress.limit") != null)
			{
				noProgressLimit = Integer.parseInt(AppConfiguration.getInstance().getProperty("uxpath.noprogress.limit"));
				_log.debug("Iterations limit loaded sucessfuly: " + noProgressLimit);
			}
			else
			{
				_log.debug("No iterations limit property. Will use default value: " + noProgressLimit);
			}
		}
		catch (Exception e)
		{
			_log.error("Failed to parse iterations limit property. Will use default value: " + noProgressLimit, e);
		}
	}

	final private TreeCloner context;
	final private AttributeProvider analyzer;
	private UiNode target;
	private UiNode root;
	private UiNode startNode;
	private UiNode current;
	Exception error = null;
	long duration = -1;
	/**
	 * Result of the last query, used by search to find matches that share elem's parent.
	 */
	private Set<UiNode> matchingElements = Collections.emptySet();
	int minMatches = Integer.MAX_VALUE;
	/**
	 * Counts consecutive evaluations that failed to beat minMatches.
	 */
	private int noProgressCount = 0;

	public String		xpath;
	int			iterations = 0;
	private final boolean _simplify;

	public UniqueXPathGenerator(UiNode targetElement, int timeOut) {
		this(targetElement, true, timeOut, null);
	}
	
	public UniqueXPathGenerator(UiNode targetElement, boolean simplify, int timeOut, AttributeProvider attributeProvider)
	{
		if (attributeProvider == null) {
			analyzer = ElementAnalyzer.INSTANCE;
		}
		else {
			analyzer = attributeProvider;
		}
		
		long start = System.currentTimeMillis();

		// Without a positive timeOut the property is re-read; if it is missing or not a number,
		// the shared value is kept.
		if (timeOut > 0) {
			noProgressLimit = timeOut;
		} else {
			try
			{
				noProgressLimit = Integer.parseInt(AppConfiguration.getInstance().getProperty("uxpath.noprogress.limit"));
			}
			catch(Exception e) {}
		}

		this.context = new TreeCloner(targetElement, analyzer);

		startNode = context.root;
		this.target = targetElement;
		// Queries run from the target's next sibling, while the xpath is built from the cloned
		// tree.
		this.root  = targetElement.getNextSibling();
		_simplify = simplify;
		try
		{
			int min;
			if ((min = search(startNode)) < minMatches)
				minMatches = min;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error = e;
			_log.debug(error);
		}
		duration = System.currentTimeMillis() - start;
		
		_log.debug("UniqueXPathGenerator Found XPath with " + minMatches + " matching elements after " + iterations + " iterations and " + ((duration) / 1000) + " seconds.");
		_log.debug("XPath is: " + xpath);
	}

	private static boolean hasNecessityLevel(UiNode node) {
		if (node.getPropertyValue("nesecityLevel") != null) {
			return true;
		}
		return false;
	}
	
	private int search(UiNode elem) {
		current = elem;
		int min = minMatches;
		// The node restarts bare with marker 2, so each attribute can be judged by what it adds
		// back.
		LinkedHashMap<String, NodeAttribute> original = (LinkedHashMap<String, NodeAttribute>) elem.getAttributes().clone();
		elem.getAttributes().clear();
		elem.getAttributes().put("nesecityLevel", new NodeAttribute("nesecityLevel", "2"));
		evaluateMatchCount();
		// An attribute is kept only if it lowers minMatches, and marker 4 keeps its attributes in
		// the xpath once the search moves on. Example: if id cuts 5 matches to 1, search
		// simplifies and returns 1.
		for(String a : original.keySet()) {
			((LinkedHashMap<String, NodeAttribute>) elem.getAttributes()).put(a,original.get(a));
			int count;
			try {
				count = evaluateMatchCount();
			}catch (Exception e) {
				elem.getAttributes().remove(a);
				error = e;
				evaluateMatchCount();
				throw e;
			}
			if (count < minMatches) {
				minMatches = count;
				min = count;
				elem.getAttributes().put("nesecityLevel", new NodeAttribute("nesecityLevel", "4"));
				if(count == 1)
				{
					applyCombination(elem);
					return count;
				}
			} else {
				elem.getAttributes().remove(a);
			}
		}
		boolean combinationFound = false;
		ArrayList<NodeAttribute> children = new ArrayList<>();
		NodeAttribute elemNecessityLevel = null;
		for(NodeAttribute l : elem.getAttributes().values()) {
			if (l.type.equals("nesecityLevel")) {
				elemNecessityLevel = l;
			} else {
				children.add(l);
			}
		}
		// Keeps the first subset, smallest size first, that still reaches minMatches.
		Permutations<NodeAttribute> p = new Permutations<>(new ArrayList<>(children));
		LOOP:
		for(int k = 1; k <= p.count; k++) {
			for(Set<NodeAttribute> st : p.permutations(k)) {
				elem.getAttributes().clear();
				elem.getAttributes().put(elemNecessityLevel.type, elemNecessityLevel);
				for(NodeAttribute e : st) {
					(elem).getAttributes().put(e.type, e);
					int count;
					if ((count = evaluateMatchCount()) == minMatches) {
						combinationFound = true;
						break LOOP;
					}
				}
			}
		}
		// A child that improves the result raises this node to marker 3, so the path to the child
		// is kept.
		for (UiNode child : elem.getChildren()) {
			if (hasNecessityLevel(child)) {
				continue;
			}
			int count;
			if((count = search(child)) < min) {
				min = count;
				if (Integer.parseInt(elem.getPropertyValue("nesecityLevel")) < 3)
					elem.getAttributes().get("nesecityLevel").value = "3";
				if(count == 1)
					return count;
			} else {
				if (count == Integer.MAX_VALUE)
					return count;
			}
		}

		if(elem.getParent() != null && !hasNecessityLevel(elem.getParent())) {
			// levels counts parent steps from startNode to elem's parent, e.g. 1 when elem is
			// startNode.
			UiNode parent = startNode;
			int levels = 0;
			while(parent != elem.getParent()) {
				levels++;
				parent = parent.getParent();
			}
			Set<UiNode> parents = new HashSet<>();
			// Maps each match through context.copies by hashCode and lifts it levels - 1 steps.
			// Those landing under elem's parent are siblings holding other matches, and a failure
			// while climbing drops that match.
			for(UiNode e : matchingElements) {
				UiNode a = (context.copies.get(e.hashCode()));
				parents.add(a);
			}
			Set<UiNode> matchedSiblings = new HashSet<>();
			for(UiNode a : parents) {
				parent = a;
				try {
					for(int i = 1; i < levels; i++)
						parent = parent.getParent();
					if(parent.getParent() == elem.getParent())
						matchedSiblings.add(parent);
				} catch (Exception e) {}
			}
			int i = 1;
			// Those siblings get marker 1, which removes them from the xpath and from later
			// search; i is their count plus one.
			for(UiNode e : elem.getParent().getChildren()) {
				if(e == elem)
					continue;
				if(matchedSiblings.contains((e))) {
					i++;
					e.getAttributes().put("nesecityLevel", new NodeAttribute("nesecityLevel", "1"));
				}
			}
			if(i > 1) {
				// other matches share the parent: locate the element by index under the parent's xpath
				applyCombination(elem);
				UniqueXPathGenerator parentTask = null;
				elem.getParent().clearCache();
				parentTask = new UniqueXPathGenerator(elem.getParent(), _simplify, UniqueXPathGenerator.noProgressLimit, analyzer);
				String k = "";
				for(int j = 0; j < levels; j++)
					k += "/*";
				String parentXpath = parentTask.xpath;
				iterations += parentTask.iterations;
				if(error == null)
					error = parentTask.error;

				i = min;
				String x = xpath;
				// Tries indices 1 through min + 1 (min = 3 gives [1] to [4]) and returns 1 at the
				// first selection containing the target; otherwise the prior xpath is restored.
				for (int j = 0; j <= i; j++) {
					xpath = "(" + parentXpath + x.replace("//*", k) + ")[" + (j+1) +"]";
					Set<UiNode> o = queryMatches();
					if(o.contains(target))
						return 1;
				}
				xpath = x;
				return min;
			}
			// No sibling shares the matches, so the search extends upward to the parent.
			int t = search(elem.getParent());
			if(t < min) {
				min = t;
				if (Integer.parseInt(elem.getPropertyValue("nesecityLevel")) < 3)
					elem.getAttributes().get("nesecityLevel").value = "3";
				if(t == 1)
					return t;
			} else if(t == Integer.MAX_VALUE)
				return t;
		} else {
			if(elem.getPropertyValue("nesecityLevel").equals("2"))
				elem.getAttributes().get("nesecityLevel").value = "1";
		}
		applyCombination(elem);
		return min;
	}

	/**
	 * Tries subsets of this node's attributes and its children marked above 1, smallest first,
	 * stopping at the first that still gives minMatches.
	 */
	private void applyCombination(UiNode elem) {
		if (!_simplify)
			return;
		boolean combinationFound;
		combinationFound = false;
		ArrayList<Object> simpleChildren = new ArrayList<Object>();
		for (UiNode l: elem.getChildren()) {
			if (l.getAttributes().containsKey("nesecityLevel") && !l.getPropertyValue("nesecityLevel").equals("1")) {
				simpleChildren.add(l);
			}
		}

		NodeAttribute elemNecessityLevel = null;
		for(NodeAttribute l : elem.getAttributes().values()) {
			if (l.type.equals("nesecityLevel")) {
				elemNecessityLevel = l;
			} else {
				simpleChildren.add(l);
			}
		}
		Permutations<Object> p = new Permutations<>(new ArrayList<>(simpleChildren));
		LOOP_COMBINATION:
		for(int k = 1; k <= p.count; k++) {
			for(Set<Object> st : p.permutations(k)) {
				elem.getAttributes().clear();
				elem.clearCache();
				elem.getAttributes().put(elemNecessityLevel.type, elemNecessityLevel);
				for(Object e : st) {
					if (e instanceof NodeAttribute) {
						(elem).getAttributes().put(((NodeAttribute) e).type, (NodeAttribute) e);
					}
					else if (e instanceof UiNode) {
						(elem).addChild((UiNode) e);
					}
				}
				int count;
				if((count = evaluateMatchCount()) == minMatches) {
					combinationFound = true;
					break LOOP_COMBINATION;
				}
			}
			if (combinationFound)
				return;
		}
	}

	/**
	 * Each call is an iteration; if XPathBuilder fails, the error is only logged and the previous
	 * xpath is queried.
	 */
	private int evaluateMatchCount() {
		iterations++;
		try {
			XPathBuilder builder = new XPathBuilder(startNode, current);
			xpath = "//*" + builder.xpath;
		} catch (Exception e)
		{
			_log.error(e);
		}
		
		Set<UiNode> elements = queryMatches();
		if(elements.size() < minMatches) {
			noProgressCount = 0;
		} else if (elements.size() >= minMatches) {
			noProgressCount++;
		}
		// The result must stay non-empty and include the target. noProgressLimit bounds
		// evaluations in a row that don't beat minMatches, e.g. the 1001st such evaluation throws
		// with the default of 1000.
		if (elements.size() > 0 && !elements.contains(this.target))
			throw new RuntimeException("Unexpected: Current XPath doesn't match original element: " + xpath);
		if (elements.size() <= 0)
			throw new RuntimeException("Unexpected: Current XPath doesn't match any element: " + xpath);
		if (noProgressCount > noProgressLimit) {
			noProgressCount = 0;
			throw new RuntimeException("Too many iterations with no progress (" + UniqueXPathGenerator.noProgressLimit + ").\nPlease contact "
					+ AppConfiguration.getInstance().getProperty("support") + " for a solution to this problem.");
		}
		return elements.size();
	}

	/**
	 * Stores the result in matchingElements and lets failures propagate.
	 */
	private Set<UiNode> queryMatches() {
		final Set<UiNode> elements;

		try {
			UiNode[] tmp = XPathUtils.selectElements(xpath, root, true, false);
			elements = new HashSet<>();
			for (UiNode elem : tmp) {
				elements.add(elem);
			}
			matchingElements = elements;
		} 
		catch (Exception e)
		{
			throw e;
		}
		return elements;
	}
}
