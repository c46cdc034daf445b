package com.torlelin.dump.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.TypeInfo;

/**
 * A DOM attribute that hands every call on to the attribute it wraps; it keeps the builder of the
 * document that it belongs to.
 */
abstract class WrappingAttrBase extends NodeWrapperBase<Attr> implements Attr
{
    final DocumentBuilderBase builder;

    WrappingAttrBase(DocumentBuilderBase builder, Attr delegate, NodeMapper mapper) {
        super(delegate, mapper);
        this.builder = builder;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public Element getOwnerElement() {
        return (Element) mapper.wrap(delegate.getOwnerElement());
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return delegate.getSchemaTypeInfo();
    }

    @Override
    public boolean getSpecified() {
        return delegate.getSpecified();
    }

    @Override
    public String getValue() {
        return delegate.getValue();
    }

    @Override
    public boolean isId() {
        return delegate.isId();
    }

    @Override
    public void setValue(String arg0) throws DOMException {
        delegate.setValue(arg0);
    }

}
