/*
 * Plain holder for a selector type and an XPath string, both null until set.
 */
package com.torlelin.image.agent;

final class ElementSelector
{
    public String type;
    public String xpath;
    
    ElementSelector() {
        super();
        this.type = null;
        this.xpath = null;
    }
}
