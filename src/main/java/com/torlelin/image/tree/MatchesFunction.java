/*
 * Implements the two-argument cmd:matches XPath function. It returns true when the text of the
 * first node in the first argument fully matches the regular expression given as the second
 * argument.
 */
package com.torlelin.image.tree;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

final class MatchesFunction implements XPathFunction
{
	MatchesFunction(MatchesFunctionResolver $outer)
	{
	}

	public final Object evaluate(@SuppressWarnings("rawtypes") List args)
	{
		Object contextNodeList = args.get(0);
		boolean matches = false;
		// A first argument that is not a node-set, or an empty one, yields false.
		if (contextNodeList instanceof NodeList)
		{
			NodeList nodeList = (NodeList) contextNodeList;
			if (nodeList.getLength() == 0)
			{
				return matches;
			}
			else
			{
				String param = nodeList.item(0).getTextContent();
				String pattern = args.get(1).toString();
				return Pattern.compile(pattern).matcher(param).matches();
			}
		}
		else
		{
			return matches;
		}
	}
}
