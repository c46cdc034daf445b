/*
 * Builds an XPath predicate that identifies an element by walking outward from it to its children,
 * siblings and parent, recursing into each and visiting every node at most once through the shared
 * visited set. A node contributes anything only when its necessityLevel is at least 2. Its own
 * attributes are written only at levels 4 or 5 or when it is the anchor, and a related node at
 * level 5 is wrapped in not(). The constructor does all the work, and getXPath returns the stored
 * result.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.License.ImageStudioHelpers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class XPathGenerator {
	/**
	 * A template for attaching the XPath expression that describes a given node.
	 */
	private static final String PLAIN_TEMPLATE = "PROPERTIES_HERE";
	/**
	 * A template for attaching the XPath expression that describes a child-node of
	 * a given node.
	 */
	private static final String CHILD_TEMPLATE = "./*PROPERTIES_HERE";
	/**
	 * A template for attaching the XPath expression that describes a sibling of a
	 * given node.
	 */
	private static final String SIBLING_TEMPLATE = "(./preceding-sibling::* | ./following-sibling::*)PROPERTIES_HERE";
	/**
	 * A template for attaching the XPath expression that describes a parent of a
	 * given node.
	 */
	private static final String PARENT_TEMPLATE = "./parent::*PROPERTIES_HERE";
	/**
	 * A template for negating an XPath expression.
	 */
	private static final String NOT_TEMPLATE = "not(PROPERTIES_HERE)";

	private final ViewNode anchor;
	/**
	 * A node marked here is never expanded again, even when it was collected under an element
	 * whose level was too low to recurse into it.
	 */
	private final HashSet<ViewNode> visited = new HashSet<>();
	private String xpath;

	/**
	 * The element is marked first so that no neighbour's recursion walks back into it; the anchor
	 * is matched by identity.
	 */
	XPathGenerator(ViewNode element, ViewNode anchor) {
		this.anchor = anchor;
		markVisited(element);
		xpath = buildXPath(element);
	}

	/**
	 * @return the XPath query of the element.
	 */
	public String getXPath() {
		return xpath;
	}

	private void markVisited(ViewNode element) {
		visited.add(element);
	}

	private String buildXPath(ViewNode element) {
		StringBuilder xpath = new StringBuilder();

		String template = PLAIN_TEMPLATE;

		LinkedList<Pair<String, ViewNode>> memberTemplateRun = new LinkedList<Pair<String, ViewNode>>();
		Set<Pair<String, String>> members = new HashSet<Pair<String, String>>();

		// Children
		List<ViewNode> allChildren = element.getChildren();
		for (ViewNode child : allChildren) {
			if (visited.contains(child)) {
				continue;
			}
			template = CHILD_TEMPLATE;

			if ("5".equals(child.getPropertyValue("necessityLevel"))) {
				template = NOT_TEMPLATE.replaceAll("PROPERTIES_HERE", CHILD_TEMPLATE);
			}
			memberTemplateRun.add(new ImmutablePair<String, ViewNode>(template, child));
			markVisited(child);
		}

		// Siblings
		if (element.getParent() != null) {
			List<ViewNode> allSiblings = element.getParent().getChildren();

			for (ViewNode sibling : allSiblings) {
				if (sibling == element || visited.contains(sibling)) {
					continue;
				}
				template = SIBLING_TEMPLATE;
				if ("5".equals(sibling.getPropertyValue("necessityLevel"))) {
					template = NOT_TEMPLATE.replaceAll("PROPERTIES_HERE", SIBLING_TEMPLATE);
				}
				memberTemplateRun.add(new ImmutablePair<>(template, sibling));

				markVisited(sibling);
			}

			// Parent
			if (!visited.contains(element.getParent())) {
				template = PARENT_TEMPLATE;
				if ("5".equals(element.getParent().getPropertyValue("necessityLevel"))) {
					template = NOT_TEMPLATE.replaceAll("PROPERTIES_HERE", PARENT_TEMPLATE);
				}
				memberTemplateRun.add(new ImmutablePair<String, ViewNode>(template, element.getParent()));

				markVisited(element.getParent());
			}
		}

		// Nodes without a necessityLevel, or below 2, return an empty string, which callers drop;
		// a non-numeric level throws NumberFormatException.
		if (element.containsProperty("necessityLevel") && Integer
				.parseInt(element.getPropertyValue("necessityLevel")) >= 2) {

			// Add your properties to the XPath
			if (element.getPropertyValue("necessityLevel").equals("4")
					|| element.getPropertyValue("necessityLevel").equals("5")
					|| element == anchor) {

				List<DumpAttribute> attributes = new LinkedList<>();
				// All attributes except necessityLevel are written, joined by and.
				for (DumpAttribute attr : element.getPropertiesMatching(NameFilter.NONE)) {
					if ("necessityLevel".contentEquals(attr.getType())) {
						continue;
					}
					attributes.add(attr);
				}

				for (Iterator<DumpAttribute> iterator = attributes.iterator(); iterator.hasNext();) {
					DumpAttribute attr = iterator.next();
					// A null value produces a bare presence test such as @id.
					String text = WebElementNode.getValueWithoutIframe(attr, element);
					String propertyText = "@" + attr.getType() + (text == null ? "" : "=" + ImageStudioHelpers.generateConcatForXPath(text))
							+ (iterator.hasNext() ? " and " : "");
					// A property rendered as ending in =null is cut back to @name; earlier
					// properties end in and, so only the last one can be trimmed.
					if (propertyText.endsWith("=" + null)) {
						xpath.append(propertyText.substring(0, propertyText.length() - ("=" + null).length()));
					} else {
						xpath.append(propertyText);
					}
				}

			}

			Pair<String, ViewNode> item;
			// Calculate all the member elements
			while ((item = memberTemplateRun.pollFirst()) != null) {
				ViewNode node = item.getRight();
				template = item.getLeft();
				String xPath = buildXPath(node);
				if (!Objects.equals(xPath, "")) {
					// members is a HashSet, so duplicate (template, expression) pairs merge, and
					// the join order follows hash iteration rather than tree order.
					members.add(new ImmutablePair<>(template, xPath));
				}
			}

			// Add all the member elements to the XPath
			String xpathQuery = joinPredicates(members, xpath.toString());
			StringBuilder str = new StringBuilder(xpathQuery);
			return Objects.equals(str.toString(), "") ? str.toString() : "[" + str + "]";
		}
		return xpath.toString();
	}

	/**
	 * Each relation's sub-expression replaces PROPERTIES_HERE in its template, and and is added
	 * between the element's own predicates and the relations only when both are non-empty.
	 */
	private String joinPredicates(Set<Pair<String, String>> relations, String currentPredicates) {
		Iterator<Pair<String, String>> allRelations = relations.iterator();

		if (allRelations.hasNext() && !Objects.equals(currentPredicates, "")) {
			currentPredicates += " and ";
		}
		StringBuilder xpathBuilder = new StringBuilder(currentPredicates);
		while (allRelations.hasNext()) {
			Pair<String, String> relation = allRelations.next();

			xpathBuilder.append(relation.getLeft().replace("PROPERTIES_HERE", relation.getRight()))
					.append(allRelations.hasNext() ? " and " : "");
		}
		return xpathBuilder.toString();
	}
}
