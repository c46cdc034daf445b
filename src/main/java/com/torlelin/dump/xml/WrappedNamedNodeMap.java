/*
 * Makes a DOM attribute map through a NodeMapper. Each node returned is passed through
 * mapper.wrap, and each node passed in is first mapper.unwrap-ped, while the delegate keeps the
 * actual storage.
 */
package com.torlelin.dump.xml;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class WrappedNamedNodeMap implements NamedNodeMap {
    final NodeMapper mapper;
    final NamedNodeMap delegate;

    WrappedNamedNodeMap(NodeMapper mapper, NamedNodeMap map) {
        this.mapper = mapper;
        this.delegate = map;
    }

    @Override
    public Node getNamedItem(String name) {
        return mapper.wrap(delegate.getNamedItem(name));
    }

    @Override
    public Node setNamedItem(Node arg) {
        // The delegate receives its own node type, and the node it returns comes back wrapped.
        return mapper.wrap(delegate.setNamedItem(mapper.unwrap(arg)));
    }

    @Override
    public Node removeNamedItem(String name) {
        return mapper.wrap(delegate.removeNamedItem(name));
    }

    @Override
    public Node item(int index) {
        return mapper.wrap(delegate.item(index));
    }

    @Override
    public int getLength() {
        // Length is read straight from the delegate, so counts match it exactly.
        return delegate.getLength();
    }

    @Override
    public Node getNamedItemNS(String namespaceURI, String localName) {
        return mapper.wrap(delegate.getNamedItemNS(namespaceURI, localName));
    }

    @Override
    public Node setNamedItemNS(Node arg) {
        return mapper.wrap(delegate.setNamedItemNS(mapper.unwrap(arg)));
    }

    @Override
    public Node removeNamedItemNS(String namespaceURI, String localName) {
        return mapper.wrap(delegate.removeNamedItemNS(namespaceURI, localName));
    }
}
