/*
 * Gives the XPath engine a MatchesFunction2 only for the one function name set at construction and
 * only when that function is called with exactly two arguments.
 */
package com.torlelin.image.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

/**
 * Custom XPathFunction Resolver that intercepts the matches function
 */
class MatchesFunctionResolver2 implements XPathFunctionResolver {
    final ElementFinder finder;
    final QName functionName;

    MatchesFunctionResolver2(ElementFinder instance, QName qName) {
        finder = instance;
        functionName = qName;
    }

    @Override
    public XPathFunction resolveFunction(QName functionName, int arity) {
        // Any other name or arity gets null, so this resolver supplies no function for it.
        if (functionName != null && functionName.equals(this.functionName) && arity == 2) {
            return new MatchesFunction2(this);
        }
        return null;
    }
}
