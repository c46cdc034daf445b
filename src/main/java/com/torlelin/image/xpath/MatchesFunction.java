/*
 * Implements the two-argument XPath extension function cmd:matches. It returns true only when the
 * text content of the first node in the first argument fully matches the regular expression given
 * as the second argument.
 */
package com.torlelin.image.xpath;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

class MatchesFunction implements XPathFunction {

    final MatchesFunctionResolver resolver;

    MatchesFunction (MatchesFunctionResolver resolver) {
    	this.resolver = resolver; 
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Object evaluate(final List args)
    {
        final Object arg1 = args.get(0);

        if (arg1 instanceof NodeList)
        {
            final NodeList nodeList = (NodeList)arg1;

            // An empty node-set, or a first argument that is not a node-set, yields false.
            if (nodeList.getLength() == 0)    return false;

            final String     string  = nodeList.item(0).getTextContent();
            final Object     arg2    = args.get(1);
            final String     pattern = arg2.toString();
            final Pattern    p       = Pattern.compile(pattern);
            final Matcher    m       = p.matcher(string);

            // matches() needs the whole text to fit the pattern, so "Log.*" accepts "Login" but
            // "Log" does not.
            return m.matches();
        }

        return false;
     }
}
