/*
 * Builds an XPath predicate that identifies a UiDump element through its own attributes and the
 * attributes of related nodes. Starting from the given element, it walks outward to children,
 * siblings and the parent, recursing into each. The "nesecityLevel" attribute decides what each
 * node adds: 4, 5 or the root add their attributes, and 5 also turns the relation into a not(...)
 * test. The visited set is shared by the whole walk, so each node is used at most once.
 */
package com.torlelin.image.xpath;

import com.torlelin.device.UiDumpWrapper;
import com.torlelin.dump.model.ElementAttribute;
import com.torlelin.dump.model.UiDump;
import com.torlelin.imagestudio.model.XPathGenerator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

public class XPathBuilder {

	/**
	 * Relation templates for preceding and following sibling elements.
	 */
	
	private static final String PRECEDING_SIBLING = "./preceding-sibling::*PROPERTIES_HERE";
	private static final String FOLLOWING_SIBLING = "./following-sibling::*PROPERTIES_HERE";
	private final UiDump root;
	/**
	 * A node is added when it is queued as a relative, not when it is expanded, so no later branch
	 * can queue it again; this also stops a child from leading back to its parent.
	 */
	private final HashSet<UiDump> visited = new HashSet<>();
    private String xpath; 
    
    /**
     * The start element is marked first so that none of its relatives can lead back to it. The
     * whole predicate is built here, once.
     */
    public XPathBuilder(UiDump element, UiDump root) {
    	this.root = root;
    	markVisited(element);
    	xpath = buildXPath(element);
    }
    
    public String getXPath() {
    	return xpath;
    }
    
    private void markVisited(UiDump element) {
    	visited.add(element);
	}

	private String buildXPath(UiDump element) {
		
        String relativeXPath = "";
        Set<Pair<String, String>> XPath = new HashSet<Pair<String,String>>();
        
        LinkedList<Pair<String, UiDump>> relatives = new LinkedList<>();
        for (UiDump child : element.getChildren()) {
        	if (!visited.contains(child)) {
        		String relation = "./*PROPERTIES_HERE";
        		if (child.getAttributes().containsKey("nesecityLevel") && child.getPropertyValue("nesecityLevel").equals("5")) {
        			relation = "not(PROPERTIES_HERE)".replaceAll("PROPERTIES_HERE", "./*PROPERTIES_HERE");
        		}
				relatives.add(new ImmutablePair<String, UiDump>(relation, child));
				markVisited(child);
        	}
        }
        
        if (element.getParent() != null) {
        	boolean preceding = true; // marker for preceding sibling elements
        	// The flag flips when the loop reaches the element itself by identity, so siblings
        	// before it take the preceding-sibling axis and siblings after it take the
        	// following-sibling axis.
        	for (UiDump child : element.getParent().getChildren()) {
        		if (child == element) {
        			preceding = false;
        			continue; 
        		} 
        		if (!visited.contains(child)) {
        			String relation = preceding ? PRECEDING_SIBLING : FOLLOWING_SIBLING; // preceding sibling xpath or following sibling 
        			if (child.getAttributes().containsKey("nesecityLevel") && child.getPropertyValue("nesecityLevel").equals("5")) {
	        			relation = "not(PROPERTIES_HERE)".replaceAll("PROPERTIES_HERE", preceding ? PRECEDING_SIBLING : FOLLOWING_SIBLING);
	        		}
					relatives.add(new ImmutablePair<String, UiDump>(relation, child));
					markVisited(child);
        		}
        	}
        	
    		if (!visited.contains(element.getParent())) {
    			String relation = "./parent::*PROPERTIES_HERE";
    			if (element.getParent().getAttributes().containsKey("nesecityLevel") && element.getParent().getPropertyValue("nesecityLevel").equals("5")) {
        			relation = "not(PROPERTIES_HERE)".replaceAll("PROPERTIES_HERE", "./parent::*PROPERTIES_HERE");
        		}
				relatives.add(new ImmutablePair<String, UiDump>(relation, element.getParent()));
				markVisited(element.getParent());
        	}
        }
        
        // A missing level, or one below 2, makes the element return "" with no recursion. A
        // non-numeric level makes Integer.parseInt throw NumberFormatException.
        if (element.getAttributes().containsKey("nesecityLevel") && Integer.parseInt(element.getPropertyValue("nesecityLevel")) >= 2) {
			// Levels 2 and 3 add no attributes of their own; they only link to relatives that do.
			if (element.getPropertyValue("nesecityLevel").equals("4") || element.getPropertyValue("nesecityLevel").equals("5") || element == root) {
				 @SuppressWarnings("unchecked")
				LinkedHashMap<String, ElementAttribute> map = (LinkedHashMap<String, ElementAttribute>) element.getAttributes().clone(); // new attribute mapping excluding necessity level
		         map.remove("nesecityLevel"); 
		         
				Iterator<ElementAttribute> iter = map.values().iterator();
		        while (iter.hasNext()) { // concatenates all attributes 
		            ElementAttribute attribute = iter.next();
		            String value = UiDumpWrapper.getAttributeValue(attribute, element);
		            // A null value gives a bare "@type" existence test; otherwise it gives
		            // "@type=" followed by the generated literal. " and " is added only when more
		            // attributes follow.
		            String condition = "@" + attribute.getType() + (value == null ? "" :"=" + XPathGenerator.generateConcatForXPath(value)) + (iter.hasNext() ? " and " : "");
		            if (condition.endsWith("=null")) {
		                condition.substring(0,condition.length()-"=null".length());
		            }
		            relativeXPath = relativeXPath + condition;
		        }
			}
			
			Pair<String, UiDump> relative;
			// Relatives are expanded in the order they were queued (children, siblings, then
			// parent). A relative whose own predicate is empty is left out.
			while ((relative = relatives.pollFirst()) != null) {
				UiDump relativeElement = relative.getRight();
				String relation = relative.getLeft(); // relation to current element  
		        String childXPath;
				if ((childXPath = buildXPath(relativeElement)) != "") {
		        	XPath.add(new ImmutablePair<String, String>(relation, childXPath));
		        }
			}
			
	        String conditions = joinConditions(XPath, relativeXPath);
	        return conditions == "" ? conditions : "[" + conditions + "]";
	        
		}
		
        return relativeXPath;
    }
    
	/**
	 * Appends each relation, with its placeholder filled in, to the attribute conditions and joins
	 * them with " and ". Relations come out in HashSet order, which is unspecified, and equal
	 * relation/predicate pairs collapse into one.
	 */
	private String joinConditions(Set<Pair<String, String>> XPath, String relativeCondition) {
		Iterator<Pair<String, String>> connectedXPaths = XPath.iterator();
    	
    	if (connectedXPaths.hasNext() && relativeCondition != "") {
    		relativeCondition += " and ";
    	}
        
        while (connectedXPaths.hasNext()) { // concatenates all complex (parent, siblings, children) related elements
        	Pair<String, String> pair = connectedXPaths.next();
        	String relation = pair.getLeft();
        	// For example "./parent::*PROPERTIES_HERE" with "[@id=V]" becomes
        	// "./parent::*[@id=V]".
        	relation = relation.replace("PROPERTIES_HERE", pair.getRight());
        	relativeCondition = relativeCondition + relation + (connectedXPaths.hasNext() ? " and " : "");
        }
        return relativeCondition;
	}
	
}
