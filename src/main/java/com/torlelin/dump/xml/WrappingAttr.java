/*
 * Attribute wrapper that stays linked to its owning element; both getters simply defer to the base
 * class.
 */
package com.torlelin.dump.xml;

import org.w3c.dom.Attr;

class WrappingAttr extends WrappingAttrBase
{
    final WrappingElement wrapper;

    WrappingAttr(WrappingElement wrapper, Attr delegate, NodeMapper mapper) {
        // The document builder is taken from the element's owning document.
        super(wrapper.factory.builder, delegate, mapper);
        this.wrapper = wrapper;
    }

    @Override
    public String getNodeValue() {
        return super.getNodeValue();
    }

    @Override
    public String getValue() {
        return super.getValue();
    }
}
