/*
 * Element wrapper holding its owning document as factory; its attributes come back as WrappingAttr
 * instances tied to this element.
 */
package com.torlelin.dump.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class WrappingElement extends ElementWrapperBase
{
    final WrappingDocument factory;

    WrappingElement(WrappingDocument factory, Element delegate, NodeMapper mapper) {
        super(delegate, mapper);
        this.factory = factory;
    }

    @Override
    protected WrappingAttrBase wrapAttr(Attr delegate, NodeMapper mapper) {
        return new WrappingAttr(this, delegate, mapper);
    }
}
