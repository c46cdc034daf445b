package com.torlelin.dump.xml;

import org.w3c.dom.Node;

/**
 * Maps the nodes of a DOM tree to the wrappers that stand for them, and back.
 */
interface NodeMapper {

    /**
     * The wrapper of the node; null for null.
     */
    Node wrap(Node node);

    /**
     * The node that a wrapper stands for; any other node as it is.
     */
    Node unwrap(Node node);
}
