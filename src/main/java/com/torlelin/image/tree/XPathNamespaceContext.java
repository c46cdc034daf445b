package com.torlelin.image.tree;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/** Binds one prefix to one namespace URI (besides the XML and XMLNS prefixes) for XPath expressions. */
public final class XPathNamespaceContext implements NamespaceContext {

	private final String prefix;
	private final String namespaceURI;

	public XPathNamespaceContext(String prefix, String namespaceURI) {
		this.prefix = prefix;
		this.namespaceURI = namespaceURI;
	}

	@Override
	public String getNamespaceURI(String prefix) {
		if (prefix == null) {
			throw new IllegalArgumentException("No prefix given");
		}
		if (prefix.equals(this.prefix)) {
			return namespaceURI;
		}
		if (XMLConstants.XML_NS_PREFIX.equals(prefix)) {
			return XMLConstants.XML_NS_URI;
		}
		if (XMLConstants.XMLNS_ATTRIBUTE.equals(prefix)) {
			return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
		}
		return XMLConstants.NULL_NS_URI;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		if (namespaceURI == null) {
			throw new IllegalArgumentException("No namespace URI given");
		}
		return namespaceURI.equals(this.namespaceURI) ? prefix : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		String found = getPrefix(namespaceURI);
		return found == null ? Collections.<String>emptyIterator() : Collections.singletonList(found).iterator();
	}
}
