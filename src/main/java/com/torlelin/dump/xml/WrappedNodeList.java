/*
 * Node list view whose items are each passed through mapper.wrap, while the length comes unchanged
 * from the delegate list.
 */
package com.torlelin.dump.xml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WrappedNodeList implements NodeList {
    final NodeMapper mapper;
    final NodeList delegate;

    WrappedNodeList(NodeMapper mapper, NodeList delegate) {
        this.mapper = mapper;
        this.delegate = delegate;
    }

    @Override
    public Node item(int index) {
        return mapper.wrap(delegate.item(index));
    }

    @Override
    public int getLength() {
        return delegate.getLength();
    }
}
