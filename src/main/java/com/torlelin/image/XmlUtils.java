package com.torlelin.image;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Parsing of XML documents and writing them back as text.
 */
public final class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Parses the stream; external entities and DTDs are not loaded.
	 */
	public static Document parseXml(InputStream in, boolean namespaceAware) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return factory.newDocumentBuilder().parse(in);
	}

	/**
	 * The document as text, with its XML declaration.
	 */
	public static String serializeDocument(Document doc) throws Exception {
		return toText(doc, false);
	}

	/**
	 * The node as text, without an XML declaration.
	 */
	public static String documentToString(Node node) throws Exception {
		return toText(node, true);
	}

	private static String toText(Node node, boolean omitDeclaration) throws Exception {
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(node), new StreamResult(out));
		return out.toString();
	}
}
