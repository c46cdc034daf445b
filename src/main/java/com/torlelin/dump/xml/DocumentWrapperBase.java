package com.torlelin.dump.xml;

import java.util.IdentityHashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A DOM document that hands every call on to the document it wraps. It is the mapper of its
 * nodes: each element (and each attribute of one) is handed out as one wrapper, made once by
 * wrapElement, and a wrapper coming back in is unwrapped.
 */
abstract class DocumentWrapperBase extends NodeWrapperBase<Document> implements Document, NodeMapper
{
    private final Map<Node, Node> wrappers = new IdentityHashMap<Node, Node>();

    DocumentWrapperBase(Document delegate) {
        super(delegate, null);
        this.mapper = this;
    }

    protected abstract ElementWrapperBase wrapElement(Element delegate, NodeMapper mapper);

    @Override
    public synchronized Node wrap(Node node) {
        if (node == null || node instanceof NodeWrapperBase) {
            return node;
        }
        if (node == delegate) {
            return this;
        }
        if (node instanceof Element) {
            return wrappers.computeIfAbsent(node, n -> wrapElement((Element) n, this));
        }
        if (node instanceof Attr && ((Attr) node).getOwnerElement() != null) {
            ElementWrapperBase owner = (ElementWrapperBase) wrap(((Attr) node).getOwnerElement());
            return wrappers.computeIfAbsent(node, n -> owner.wrapAttr((Attr) n, this));
        }
        return node;
    }

    @Override
    public Node unwrap(Node node) {
        return node instanceof NodeWrapperBase ? ((NodeWrapperBase<?>) node).getDelegate() : node;
    }

    /**
     * Called once the document is built: makes the wrappers of all its elements and attributes, so
     * that every node read from it afterwards is one.
     */
    public void complete() {
        completeTree(delegate.getDocumentElement());
    }

    private void completeTree(Element element) {
        if (element == null) {
            return;
        }
        wrap(element);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            wrap(attributes.item(i));
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                completeTree((Element) child);
            }
        }
    }

    @Override
    public Node adoptNode(Node arg0) throws DOMException {
        return (Node) mapper.wrap(delegate.adoptNode((Node) mapper.unwrap(arg0)));
    }

    @Override
    public Attr createAttribute(String arg0) throws DOMException {
        return (Attr) mapper.wrap(delegate.createAttribute(arg0));
    }

    @Override
    public Attr createAttributeNS(String arg0, String arg1) throws DOMException {
        return (Attr) mapper.wrap(delegate.createAttributeNS(arg0, arg1));
    }

    @Override
    public CDATASection createCDATASection(String arg0) throws DOMException {
        return (CDATASection) mapper.wrap(delegate.createCDATASection(arg0));
    }

    @Override
    public Comment createComment(String arg0) {
        return (Comment) mapper.wrap(delegate.createComment(arg0));
    }

    @Override
    public DocumentFragment createDocumentFragment() {
        return (DocumentFragment) mapper.wrap(delegate.createDocumentFragment());
    }

    @Override
    public Element createElement(String arg0) throws DOMException {
        return (Element) mapper.wrap(delegate.createElement(arg0));
    }

    @Override
    public Element createElementNS(String arg0, String arg1) throws DOMException {
        return (Element) mapper.wrap(delegate.createElementNS(arg0, arg1));
    }

    @Override
    public EntityReference createEntityReference(String arg0) throws DOMException {
        return (EntityReference) mapper.wrap(delegate.createEntityReference(arg0));
    }

    @Override
    public ProcessingInstruction createProcessingInstruction(String arg0, String arg1) throws DOMException {
        return (ProcessingInstruction) mapper.wrap(delegate.createProcessingInstruction(arg0, arg1));
    }

    @Override
    public Text createTextNode(String arg0) {
        return (Text) mapper.wrap(delegate.createTextNode(arg0));
    }

    @Override
    public DocumentType getDoctype() {
        return (DocumentType) mapper.wrap(delegate.getDoctype());
    }

    @Override
    public Element getDocumentElement() {
        return (Element) mapper.wrap(delegate.getDocumentElement());
    }

    @Override
    public String getDocumentURI() {
        return delegate.getDocumentURI();
    }

    @Override
    public DOMConfiguration getDomConfig() {
        return delegate.getDomConfig();
    }

    @Override
    public Element getElementById(String arg0) {
        return (Element) mapper.wrap(delegate.getElementById(arg0));
    }

    @Override
    public NodeList getElementsByTagName(String arg0) {
        return new WrappedNodeList(mapper, delegate.getElementsByTagName(arg0));
    }

    @Override
    public NodeList getElementsByTagNameNS(String arg0, String arg1) {
        return new WrappedNodeList(mapper, delegate.getElementsByTagNameNS(arg0, arg1));
    }

    @Override
    public DOMImplementation getImplementation() {
        return delegate.getImplementation();
    }

    @Override
    public String getInputEncoding() {
        return delegate.getInputEncoding();
    }

    @Override
    public boolean getStrictErrorChecking() {
        return delegate.getStrictErrorChecking();
    }

    @Override
    public String getXmlEncoding() {
        return delegate.getXmlEncoding();
    }

    @Override
    public boolean getXmlStandalone() {
        return delegate.getXmlStandalone();
    }

    @Override
    public String getXmlVersion() {
        return delegate.getXmlVersion();
    }

    @Override
    public Node importNode(Node arg0, boolean arg1) throws DOMException {
        return (Node) mapper.wrap(delegate.importNode((Node) mapper.unwrap(arg0), arg1));
    }

    @Override
    public void normalizeDocument() {
        delegate.normalizeDocument();
    }

    @Override
    public Node renameNode(Node arg0, String arg1, String arg2) throws DOMException {
        return (Node) mapper.wrap(delegate.renameNode((Node) mapper.unwrap(arg0), arg1, arg2));
    }

    @Override
    public void setDocumentURI(String arg0) {
        delegate.setDocumentURI(arg0);
    }

    @Override
    public void setStrictErrorChecking(boolean arg0) {
        delegate.setStrictErrorChecking(arg0);
    }

    @Override
    public void setXmlStandalone(boolean arg0) throws DOMException {
        delegate.setXmlStandalone(arg0);
    }

    @Override
    public void setXmlVersion(String arg0) throws DOMException {
        delegate.setXmlVersion(arg0);
    }

}
