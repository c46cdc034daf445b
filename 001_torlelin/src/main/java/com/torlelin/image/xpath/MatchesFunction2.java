/*
 * Supplies the two-argument XPath function that tells whether the text content of the first node
 * in a node-set fully matches a regular expression. MatchesFunctionResolver2 creates it. An empty
 * node-set, or a first argument that is not a node-set, yields false.
 */
package com.torlelin.image.xpath;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.NodeList;

/**
 * Custom XPathFunction that returns true if a string matches a regular expression.
 */
class MatchesFunction2 implements XPathFunction {
    final MatchesFunctionResolver2 resolver;

    MatchesFunction2(MatchesFunctionResolver2 resolver2) {
        resolver = resolver2;
    }

    @Override
    public Object evaluate(List args) {
        Object firstArgument = args.get(0);
        if (firstArgument instanceof NodeList) {
            NodeList list = (NodeList) firstArgument;
            if (list.getLength() == 0) {
                return false;
            }
            String ref = list.item(0).getTextContent();
            // The pattern is compiled again on each call, and matches() requires the whole text to
            // match: "OK button" matches "OK.*" but not "OK".
            Pattern pattern = Pattern.compile(args.get(1).toString());
            Matcher m = pattern.matcher(ref);
            return m.matches();
        } else {
            return false;
        }
    }
}
