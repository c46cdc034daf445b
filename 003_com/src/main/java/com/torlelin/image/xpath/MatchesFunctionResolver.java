/*
 * Resolves the regex-matching XPath function, but only for the configured qualified name called
 * with exactly two arguments. Any other name or arity gets null.
 */
package com.torlelin.image.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

class MatchesFunctionResolver implements XPathFunctionResolver {

	final QName functionName;
	final XPathService service;

	MatchesFunctionResolver(XPathService service, QName name) {
		this.service = service;
		functionName = name;
	}

	@Override
	public XPathFunction resolveFunction(QName functionName2, int arity) {
		if (functionName2 != null && functionName2.equals(functionName) && arity == 2) {
			return new MatchesFunction(this);
		}
		return null;
	}
	
}
