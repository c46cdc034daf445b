/*
 * Converts DOM documents to text and back, and rewrites XPath-like query strings so that some
 * attribute values compare in lower case. Serialization and formatting failures become
 * InternalException; parsing failures become RuntimeException wrapping the cause.
 */
package com.torlelin.utils;

import com.torlelin.image.agent.InternalException;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;

public abstract class XMLUtils {
  
  public static String toXmlString(Document document){
    if(document==null){
      throw new InternalException(null, "null document", "INTERNAL_ERROR");
    }
    // Requires the document's DOM implementation to support DOM Load and Save; otherwise the cast
    // throws ClassCastException.
    return ((DOMImplementationLS) document.getImplementation()).createLSSerializer().writeToString(document);
  }
  public static String formatDocument(Document document){
    StringWriter buffer = new StringWriter();
    TransformerFactory factory = TransformerFactory.newInstance();
    Transformer transformer = null;
    try {
      transformer = factory.newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
      transformer.setOutputProperty(OutputKeys.METHOD, "xml");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      // Output goes to a StringWriter, so the UTF-8 setting only affects the XML declaration text.
      // Indentation and the declaration are both switched on.
      transformer.transform(new DOMSource(document), new StreamResult(buffer));
    } catch (Exception e) {
      throw new InternalException(e, "Failed to convert document to text", "INTERNAL_ERROR");
    }
    
    return buffer.toString();
  }

  public static org.w3c.dom.Document parseDocument(InputStream is, boolean validate) {
    DocumentBuilderFactory factory;
    DocumentBuilder b;
    try {
      factory = DocumentBuilderFactory.newInstance();
      // validate turns on DTD validation. Namespace awareness stays at the factory default, which
      // is off.
      factory.setValidating(validate);
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      b = factory.newDocumentBuilder();
      return b.parse(is);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  public static org.w3c.dom.Document parseDocumentFile(String file, boolean validate) {
    DocumentBuilderFactory factory;
    DocumentBuilder b;
    try {
      factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(validate);
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      b = factory.newDocumentBuilder();
      return b.parse(new File(file));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
	/*
	 * De-capitalize some of the attributes to make them case insensitive.
	 */
	public static String normalizeQuery(String query) {
		boolean outsideQuotes = true;
		boolean caseInsensitivePropertyFound = true;
		int lastIndex = 0;
		StringBuilder xpath = new StringBuilder();
		// Each escaped quote becomes two, so it toggles the inside/outside state twice and leaves
		// it unchanged. The final replace undoes this.
		query = query.replace("\\'", "\\'\\'");
		int index = query.indexOf('\'');
		// Splits at each single quote, and every segment after the first starts with its opening
		// quote. Outside segments are lowercased whole. An outside segment naming @serialnumber,
		// @os or @model clears the flag, so the next quoted literal is lowercased too; other
		// literals keep their case. "@os" is a substring match, so @osVersion also counts.
		while (index != -1) {
			String str = query.substring(lastIndex, index);
			if (outsideQuotes) {
				if (str.toLowerCase().contains("@serialnumber") || 
						str.toLowerCase().contains("@os") ||
						str.toLowerCase().contains("@model")) {
					caseInsensitivePropertyFound = false;
				}
				str = str.toLowerCase();
			} else {
				if (!caseInsensitivePropertyFound) {
					str = str.toLowerCase();
					caseInsensitivePropertyFound = true;
				}
			}
			xpath.append(str);
			lastIndex = index;
			index = query.indexOf('\'', index + 1);
			outsideQuotes = !outsideQuotes;
		}
		// Trace for "@serialnumber='ABC'": the quote is at 14, and segment "@serialnumber=" clears
		// the flag. Segment "'ABC" is then lowercased, and the tail "'" is added, giving
		// "@serialnumber='abc'". By contrast, "@devicename='ABC'" keeps ABC.
		xpath.append(query.substring(lastIndex, query.length()).toLowerCase());
		return xpath.toString().replace("\\'\\'", "\\'");

	}
	
	/**
	 * Prints sample normalizations for a manual check.
	 */
	public static void main(String[] args) {
		System.out.println(normalizeQuery("@serialnumber='ABC'"));
		System.out.println(normalizeQuery("@serialnumber='abc'"));
		System.out.println(normalizeQuery("@devicename='ABC'"));
		System.out.println(normalizeQuery("@os='ABC'"));
		System.out.println(normalizeQuery("@serialnumber='ABC' and @SERIALNUMBER='ABC' and @jmjty='ABC'"));
		System.out.println(normalizeQuery("@serialnumber='ABC' and @SERIALNUMBER='ABC' and @os='ABC' and @OS='abc' and @osVersion='N' and audioLine='xYz'"));
	}
}
