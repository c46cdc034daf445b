/*
 * Implements the two-argument XPath function cmd:matches: it takes the text content of the first
 * node in its first argument and returns whether that whole text matches the second argument as a
 * Java regular expression.
 */
package com.torlelin.image.xpath;

import java.util.List;
import java.util.regex.Pattern;

import javax.xml.xpath.XPathFunction;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class MatchesFunction2 implements  XPathFunction {
    final MatchesFunctionResolver2 resolver;

    MatchesFunction2( MatchesFunctionResolver2 r) {
        this.resolver=r;
    }

    @Override
    public  Object evaluate(List args) {
        Object arg1 = args.get(0);
        // A first argument that is not a node set, such as a string literal, or an empty node set
        // gives false.
        if(arg1 instanceof NodeList) {

            NodeList list=(NodeList)arg1;
            if(list.getLength()==0) {
                return false;
            }
            Node node=list.item(0);
            String str=node.getTextContent();

            Object arg2 = args.get(1);
            String regex = arg2.toString();


            // matches requires the whole text to match, so Login matches Log.* but not Log; the
            // pattern is recompiled on every call.
            return Pattern.compile(regex).matcher(str).matches();
        }
        return false;
    }
}
