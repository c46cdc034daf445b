/*
 * Turns the nesecityLevel markers on a UI tree into the predicate part of an XPath for startNode.
 * buildPath walks outward through children, siblings and parent, and the shared visited set lets
 * each node appear at most once, described from the first node that reaches it. A node marked 2 or
 * higher yields a bracketed predicate with its own attributes, included if it is marked 4 or 5 or
 * is the context element, joined with sub-paths for its neighbours.
 */
package com.torlelin.image.tree;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.device.WebDumpNode;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public final class XPathBuilder
{
	private final HashSet<UiNode> visited = new HashSet<>();
	private final UiNode contextElement;
	String xpath;

	public XPathBuilder(UiNode startNode, UiNode contextElement)
	{
		this.contextElement = contextElement;
		markVisited(startNode);
		xpath = buildPath(startNode);
	}

	private void markVisited(UiNode node)
	{
		visited.add(node);
	}

	private String buildPath(UiNode node)
	{
		String xpath = "";

		LinkedList<Pair<String, UiNode>> queue = new LinkedList<Pair<String, UiNode>>();
		Set<Pair<String, String>> paths = new HashSet<Pair<String, String>>();
		for (final UiNode child : node.getChildren())
		{
			if (visited.contains(child))
			{
				continue;
			}
			// PROPERTIES_HERE is a placeholder, replaced by the neighbour's own predicate in
			// joinPredicates.
			final String pattern = "./*PROPERTIES_HERE";
			String parentPath = pattern;
			if (child.getAttributes().containsKey("nesecityLevel") && child.getPropertyValue("nesecityLevel").equals("5"))
			{
				parentPath = "not(PROPERTIES_HERE)".replaceAll("PROPERTIES_HERE", pattern);
			}
			queue.add(new ImmutablePair<String, UiNode>(parentPath, child));
			markVisited(child);
		}
		if (node.getParent() != null)
		{
			boolean isPreceding = true; // for switching over preceding/following
			for (final UiNode child : node.getParent().getChildren())
			{
				if (child == node)
				{
					isPreceding = false;
					continue;
				}
				if (visited.contains(child))
				{
					continue;
				}
				String pattern;
				// Siblings before node in the parent's child list use preceding-sibling, and the
				// rest use following-sibling.
				if (isPreceding)
				{
					pattern = "./preceding-sibling::*PROPERTIES_HERE";
				}
				else
				{
					pattern = "./following-sibling::*PROPERTIES_HERE";
				}
				String parentPath = pattern;
				if (child.getAttributes().containsKey("nesecityLevel") && child.getPropertyValue("nesecityLevel").equals("5"))
				{
					parentPath = "not(PROPERTIES_HERE)".replaceAll("PROPERTIES_HERE", pattern);
				}
				queue.add(new ImmutablePair<String, UiNode>(parentPath, child));
				markVisited(child);
			}
			if (!visited.contains(node.getParent()))
			{
				final String pattern = "./parent::*PROPERTIES_HERE";
				String parentPath = pattern;
				if (node.getParent().getAttributes().containsKey("nesecityLevel")
						&& node.getParent().getPropertyValue("nesecityLevel").equals("5"))
				{
					parentPath = "not(PROPERTIES_HERE)".replaceAll("PROPERTIES_HERE", pattern);
				}
				queue.add(new ImmutablePair<String, UiNode>(parentPath, node.getParent()));
				markVisited(node.getParent());
			}
		}

		// Nodes below marker 2 return an empty string, yet their neighbours were already marked
		// visited, so nodes reachable only through them are left out.
		if (node.getAttributes().containsKey("nesecityLevel") &&
				Integer.parseInt(node.getPropertyValue("nesecityLevel")) >= 2)
		{
			if (node.getPropertyValue("nesecityLevel").equals("4")
					|| node.getPropertyValue("nesecityLevel").equals("5")
					|| node == contextElement)
			{
				LinkedHashMap<String, NodeAttribute> originalAttribs =
						(LinkedHashMap<String, NodeAttribute>) node.getAttributes().clone();
				originalAttribs.remove("nesecityLevel");

				for (Iterator<NodeAttribute> iter = originalAttribs.values().iterator(); iter.hasNext();)
				{
					NodeAttribute a = iter.next();
					// A null value yields a bare existence test such as @id; otherwise the value
					// is given in the form built by generateConcatForXPath, with tests joined by
					// and.
					final String quotedValue = WebDumpNode.valueWithoutIframe(a, node);
					xpath += "@" + a.type + (quotedValue == null ? "" : "="
							+ ImageStudioHelpers.generateConcatForXPath(quotedValue)) + (iter.hasNext() ? " and " : "");
				}
			}
			for (Pair<String, UiNode> p; (p = queue.pollFirst()) != null;)
			{
				final UiNode childNode = p.getRight();
				final String predicate = p.getLeft();
				// Paths go into a HashSet, so identical steps collapse and their output order
				// follows the set's iteration, not tree order.
				String childPath = buildPath(childNode);
				if (childPath != "")
				{
					paths.add(new ImmutablePair<String, String>(predicate, childPath));
				}
			}
			String props = joinPredicates(paths, xpath);
			// Example: own attribute @id plus a following sibling described as [@text=...] gives
			// [@id=... and ./following-sibling::*[@text=...]].
			return props == "" ? props : "[" + props + "]";
		}
		else
		{
			return xpath;
		}
	}

	/**
	 * Appends each step, with its placeholder replaced by the sub-path, to the node's attribute
	 * text, inserting and only between non-empty parts.
	 */
	private static String joinPredicates(Set<Pair<String, String>> elements, String propertiesPath)
	{
		Iterator<Pair<String, String>> iterator = elements.iterator();
		if (iterator.hasNext() && propertiesPath != "")
		{
			propertiesPath += " and ";
		}
		while (iterator.hasNext())
		{
			Pair<String, String> pair = iterator.next();
			propertiesPath += pair.getLeft().replace("PROPERTIES_HERE", pair.getRight())
					+ (iterator.hasNext() ? " and " : "");
		}
		return propertiesPath;
	}
}
