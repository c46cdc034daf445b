/*
 * Resolves XPath extension functions for XPathService and returns a new MatchesFunction only for
 * the configured matches name called with exactly two arguments.
 */
package com.torlelin.image.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

class MatchesFunctionResolver implements XPathFunctionResolver {

    final QName matchesName;
    final XPathService service;

    MatchesFunctionResolver (XPathService service, QName matchesName) {
		this.service = service;
    	this.matchesName = matchesName;
    }

    @Override
    public XPathFunction resolveFunction(final QName functionQName, final int arity)
    {
        if (functionQName == null)
             return null;

        if (functionQName.equals(matchesName) && arity == 2)
             return new MatchesFunction(this);

        // Any other name or argument count gets null, meaning no such function.
        return null;
    }

}
