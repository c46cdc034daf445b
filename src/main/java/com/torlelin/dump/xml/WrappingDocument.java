/*
 * Document wrapper that remembers its builder and wraps each element as a WrappingElement tied
 * back to this document.
 */
package com.torlelin.dump.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class WrappingDocument extends DocumentWrapperBase
{
    final WrappingDocumentBuilder builder;

    WrappingDocument(WrappingDocumentBuilder builder, Document delegate) {
        super(delegate);
        this.builder = builder;
    }

    @Override
    protected ElementWrapperBase wrapElement(Element delegate, NodeMapper mapper) {
        // The element is given this document, so its attributes can reach the builder.
        return new WrappingElement(this, delegate, mapper);
    }
}
