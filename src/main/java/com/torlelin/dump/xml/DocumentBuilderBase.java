package com.torlelin.dump.xml;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A document builder factory that configures the factory it wraps; every document that its
 * builders make or parse is handed out as the wrapper that wrapDocument makes.
 */
abstract class DocumentBuilderBase extends DocumentBuilderFactory
{
    protected final DocumentBuilderFactory delegate;

    DocumentBuilderBase(DocumentBuilderFactory delegate) {
        this.delegate = delegate;
    }

    protected abstract Document wrapDocument(Document delegate);

    @Override
    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        final DocumentBuilder builder = delegate.newDocumentBuilder();
        return new DocumentBuilder() {
            @Override
            public Document parse(InputSource is) throws SAXException, IOException {
                return wrapDocument(builder.parse(is));
            }

            @Override
            public boolean isNamespaceAware() {
                return builder.isNamespaceAware();
            }

            @Override
            public boolean isValidating() {
                return builder.isValidating();
            }

            @Override
            public void setEntityResolver(EntityResolver er) {
                builder.setEntityResolver(er);
            }

            @Override
            public void setErrorHandler(ErrorHandler eh) {
                builder.setErrorHandler(eh);
            }

            @Override
            public Document newDocument() {
                return wrapDocument(builder.newDocument());
            }

            @Override
            public DOMImplementation getDOMImplementation() {
                return builder.getDOMImplementation();
            }
        };
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        delegate.setNamespaceAware(awareness);
    }

    @Override
    public void setValidating(boolean validating) {
        delegate.setValidating(validating);
    }

    @Override
    public void setExpandEntityReferences(boolean expandEntityRef) {
        delegate.setExpandEntityReferences(expandEntityRef);
    }

    @Override
    public void setAttribute(String name, Object value) {
        delegate.setAttribute(name, value);
    }

    @Override
    public Object getAttribute(String name) {
        return delegate.getAttribute(name);
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException {
        delegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException {
        return delegate.getFeature(name);
    }
}
