/*
 * Hands the XPath engine a MatchesFunction only for the configured name called with two arguments;
 * a null name, another name or another arity resolves to null.
 */
package com.torlelin.image.tree;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPathFunction;
import javax.xml.xpath.XPathFunctionResolver;

final class MatchesFunctionResolver implements XPathFunctionResolver
{
	private QName key;

	MatchesFunctionResolver(QName key)
	{
		this.key = key;
	}

	public final XPathFunction resolveFunction(QName functionName, int arity)
	{
		if (functionName == null)
		{
			return null;
		}
		else if (functionName.equals(this.key) && arity == 2)
		{
			return new MatchesFunction(this);
		}
		else
		{
			return null;
		}
	}
}
