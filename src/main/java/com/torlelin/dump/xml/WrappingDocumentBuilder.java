/*
 * Builder that wraps each document it produces as a WrappingDocument and keeps the XPathDumpNode
 * it serves as owner.
 */
package com.torlelin.dump.xml;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

class WrappingDocumentBuilder extends DocumentBuilderBase
{
    final XPathDumpNode owner;

    public WrappingDocumentBuilder(XPathDumpNode owner, DocumentBuilderFactory builderFactory) {
        super(builderFactory);
        this.owner = owner;
    }

    @Override
    protected Document wrapDocument(Document delegate) {
        return new WrappingDocument(this, delegate);
    }
}
