/*
 * An XPath extension function with two arguments. It returns true only when the text content of
 * the first node in the first argument fully matches the regular expression in the second
 * argument.
 */
package com.torlelin.image.xpath;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

class MatchesFunction implements XPathFunction {
	final MatchesFunctionResolver resolver;
	
	MatchesFunction(MatchesFunctionResolver resolver) {
		this.resolver = resolver;
	}
			
	@Override
	public Object evaluate(List arguments) {
		Object nodeSet = arguments.get(0);
		if (nodeSet instanceof NodeList) {
			NodeList nodeList = (NodeList)nodeSet;
			if (nodeList.getLength() == 0) {
				// An empty node-set yields false without compiling the pattern, and so does a
				// first argument that is not a node-set.
				return false;
			}
			String value = nodeList.item(0).getTextContent();
			Pattern pattern = Pattern.compile(arguments.get(1).toString());
			return pattern.matcher(value).matches();
		}
		
		return false;
	}
}
