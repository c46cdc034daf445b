package com.torlelin.dump.xml;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A DOM node that hands every call on to the node it wraps. Nodes going out are wrapped by the
 * mapper, and nodes coming in are unwrapped.
 */
abstract class NodeWrapperBase<T extends Node> implements Node
{
    protected final T delegate;
    protected NodeMapper mapper;

    NodeWrapperBase(T delegate, NodeMapper mapper) {
        this.delegate = delegate;
        this.mapper = mapper;
    }

    T getDelegate() {
        return delegate;
    }

    @Override
    public Node appendChild(Node arg0) throws DOMException {
        return (Node) mapper.wrap(delegate.appendChild((Node) mapper.unwrap(arg0)));
    }

    @Override
    public Node cloneNode(boolean arg0) {
        return (Node) mapper.wrap(delegate.cloneNode(arg0));
    }

    @Override
    public short compareDocumentPosition(Node arg0) throws DOMException {
        return delegate.compareDocumentPosition((Node) mapper.unwrap(arg0));
    }

    @Override
    public NamedNodeMap getAttributes() {
        return new WrappedNamedNodeMap(mapper, delegate.getAttributes());
    }

    @Override
    public String getBaseURI() {
        return delegate.getBaseURI();
    }

    @Override
    public NodeList getChildNodes() {
        return new WrappedNodeList(mapper, delegate.getChildNodes());
    }

    @Override
    public Object getFeature(String arg0, String arg1) {
        return delegate.getFeature(arg0, arg1);
    }

    @Override
    public Node getFirstChild() {
        return (Node) mapper.wrap(delegate.getFirstChild());
    }

    @Override
    public Node getLastChild() {
        return (Node) mapper.wrap(delegate.getLastChild());
    }

    @Override
    public String getLocalName() {
        return delegate.getLocalName();
    }

    @Override
    public String getNamespaceURI() {
        return delegate.getNamespaceURI();
    }

    @Override
    public Node getNextSibling() {
        return (Node) mapper.wrap(delegate.getNextSibling());
    }

    @Override
    public String getNodeName() {
        return delegate.getNodeName();
    }

    @Override
    public short getNodeType() {
        return delegate.getNodeType();
    }

    @Override
    public String getNodeValue() throws DOMException {
        return delegate.getNodeValue();
    }

    @Override
    public Document getOwnerDocument() {
        return (Document) mapper.wrap(delegate.getOwnerDocument());
    }

    @Override
    public Node getParentNode() {
        return (Node) mapper.wrap(delegate.getParentNode());
    }

    @Override
    public String getPrefix() {
        return delegate.getPrefix();
    }

    @Override
    public Node getPreviousSibling() {
        return (Node) mapper.wrap(delegate.getPreviousSibling());
    }

    @Override
    public String getTextContent() throws DOMException {
        return delegate.getTextContent();
    }

    @Override
    public Object getUserData(String arg0) {
        return delegate.getUserData(arg0);
    }

    @Override
    public boolean hasAttributes() {
        return delegate.hasAttributes();
    }

    @Override
    public boolean hasChildNodes() {
        return delegate.hasChildNodes();
    }

    @Override
    public Node insertBefore(Node arg0, Node arg1) throws DOMException {
        return (Node) mapper.wrap(delegate.insertBefore((Node) mapper.unwrap(arg0), (Node) mapper.unwrap(arg1)));
    }

    @Override
    public boolean isDefaultNamespace(String arg0) {
        return delegate.isDefaultNamespace(arg0);
    }

    @Override
    public boolean isEqualNode(Node arg0) {
        return delegate.isEqualNode((Node) mapper.unwrap(arg0));
    }

    @Override
    public boolean isSameNode(Node arg0) {
        return delegate.isSameNode((Node) mapper.unwrap(arg0));
    }

    @Override
    public boolean isSupported(String arg0, String arg1) {
        return delegate.isSupported(arg0, arg1);
    }

    @Override
    public String lookupNamespaceURI(String arg0) {
        return delegate.lookupNamespaceURI(arg0);
    }

    @Override
    public String lookupPrefix(String arg0) {
        return delegate.lookupPrefix(arg0);
    }

    @Override
    public void normalize() {
        delegate.normalize();
    }

    @Override
    public Node removeChild(Node arg0) throws DOMException {
        return (Node) mapper.wrap(delegate.removeChild((Node) mapper.unwrap(arg0)));
    }

    @Override
    public Node replaceChild(Node arg0, Node arg1) throws DOMException {
        return (Node) mapper.wrap(delegate.replaceChild((Node) mapper.unwrap(arg0), (Node) mapper.unwrap(arg1)));
    }

    @Override
    public void setNodeValue(String arg0) throws DOMException {
        delegate.setNodeValue(arg0);
    }

    @Override
    public void setPrefix(String arg0) throws DOMException {
        delegate.setPrefix(arg0);
    }

    @Override
    public void setTextContent(String arg0) throws DOMException {
        delegate.setTextContent(arg0);
    }

    @Override
    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {
        return delegate.setUserData(arg0, arg1, arg2);
    }

}
