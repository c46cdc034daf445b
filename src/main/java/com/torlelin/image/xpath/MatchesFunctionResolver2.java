/*
 * Hands the XPath engine a new MatchesFunction2 only for the QName given at construction, and only
 * when it is called with exactly two arguments.
 */
package com.torlelin.image.xpath;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

class MatchesFunctionResolver2 implements XPathFunctionResolver {
    final ElementLocator locator;
    final QName functionName;

    MatchesFunctionResolver2(ElementLocator l, QName matchesName) {
        this.locator = l;
        this.functionName = matchesName;

    }

    @Override
    public XPathFunction resolveFunction(QName functionName, int arity) {
        // A null name, any other name, or a matching name with another arity all yield null.
        if (functionName == null) {
            return null;
        }
        if (functionName.equals(this.functionName)) {
            if (arity == 2) {
                return new MatchesFunction2(this);
            }
            return null;
        }
        return null;

    }

}
