package com.torlelin.dump.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * A DOM element that hands every call on to the element it wraps; its attributes are handed out
 * as the wrappers that wrapAttr makes.
 */
abstract class ElementWrapperBase extends NodeWrapperBase<Element> implements Element
{
    ElementWrapperBase(Element delegate, NodeMapper mapper) {
        super(delegate, mapper);
    }

    protected abstract WrappingAttrBase wrapAttr(Attr delegate, NodeMapper mapper);

    @Override
    public String getAttribute(String arg0) {
        return delegate.getAttribute(arg0);
    }

    @Override
    public String getAttributeNS(String arg0, String arg1) throws DOMException {
        return delegate.getAttributeNS(arg0, arg1);
    }

    @Override
    public Attr getAttributeNode(String arg0) {
        return (Attr) mapper.wrap(delegate.getAttributeNode(arg0));
    }

    @Override
    public Attr getAttributeNodeNS(String arg0, String arg1) throws DOMException {
        return (Attr) mapper.wrap(delegate.getAttributeNodeNS(arg0, arg1));
    }

    @Override
    public NodeList getElementsByTagName(String arg0) {
        return new WrappedNodeList(mapper, delegate.getElementsByTagName(arg0));
    }

    @Override
    public NodeList getElementsByTagNameNS(String arg0, String arg1) throws DOMException {
        return new WrappedNodeList(mapper, delegate.getElementsByTagNameNS(arg0, arg1));
    }

    @Override
    public TypeInfo getSchemaTypeInfo() {
        return delegate.getSchemaTypeInfo();
    }

    @Override
    public String getTagName() {
        return delegate.getTagName();
    }

    @Override
    public boolean hasAttribute(String arg0) {
        return delegate.hasAttribute(arg0);
    }

    @Override
    public boolean hasAttributeNS(String arg0, String arg1) throws DOMException {
        return delegate.hasAttributeNS(arg0, arg1);
    }

    @Override
    public void removeAttribute(String arg0) throws DOMException {
        delegate.removeAttribute(arg0);
    }

    @Override
    public void removeAttributeNS(String arg0, String arg1) throws DOMException {
        delegate.removeAttributeNS(arg0, arg1);
    }

    @Override
    public Attr removeAttributeNode(Attr arg0) throws DOMException {
        return (Attr) mapper.wrap(delegate.removeAttributeNode((Attr) mapper.unwrap(arg0)));
    }

    @Override
    public void setAttribute(String arg0, String arg1) throws DOMException {
        delegate.setAttribute(arg0, arg1);
    }

    @Override
    public void setAttributeNS(String arg0, String arg1, String arg2) throws DOMException {
        delegate.setAttributeNS(arg0, arg1, arg2);
    }

    @Override
    public Attr setAttributeNode(Attr arg0) throws DOMException {
        return (Attr) mapper.wrap(delegate.setAttributeNode((Attr) mapper.unwrap(arg0)));
    }

    @Override
    public Attr setAttributeNodeNS(Attr arg0) throws DOMException {
        return (Attr) mapper.wrap(delegate.setAttributeNodeNS((Attr) mapper.unwrap(arg0)));
    }

    @Override
    public void setIdAttribute(String arg0, boolean arg1) throws DOMException {
        delegate.setIdAttribute(arg0, arg1);
    }

    @Override
    public void setIdAttributeNS(String arg0, String arg1, boolean arg2) throws DOMException {
        delegate.setIdAttributeNS(arg0, arg1, arg2);
    }

    @Override
    public void setIdAttributeNode(Attr arg0, boolean arg1) throws DOMException {
        delegate.setIdAttributeNode((Attr) mapper.unwrap(arg0), arg1);
    }

}
