/*
 * Dump node that reports, at debug level, when XPaths cached for its code location rely on
 * attributes the dump lacks. It builds XML through a WrappingDocumentBuilder and completes the
 * resulting WrappingDocument. Its attributes go through a lazily created XPathAttributeTracker,
 * and children inherit the mapper, location, device and options.
 */
package com.torlelin.dump.xml;

import com.torlelin.device.AbstractDevice;
import com.torlelin.device.dump.CodeLoc;
import com.torlelin.device.dump.DumpOptions;
import com.torlelin.device.dump.DumpXpathCache;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.device.RectangleMapper;
import com.torlelin.logging.AppLogger;
import com.google.common.base.Joiner;

import java.util.Collection;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.collections.CollectionUtils;
import org.w3c.dom.Document;

public class XPathDumpNode extends AbstractDumpNode
{
    static final AppLogger _log = AppLogger.getLogger(XPathDumpNode.class);


    /**
     * May be null, in which case every cache check is skipped.
     */
    final CodeLoc location;
    private final AbstractDevice device;
    private final DumpOptions options;
    private XPathAttributeTracker attributes = null;

    public XPathDumpNode(AbstractDumpNode parent, RectangleMapper mapper, String type, CodeLoc location, AbstractDevice device, DumpOptions options) {
        super(parent, type, mapper);
        this.location = location;
        this.device = device;
        this.options = options;
    }

    @Override public String getNodeName() {
        return hasOwnProperty("class") ?
                getPropertyValue("class") : "node";
    }

    /**
     * Clones, then refreshes, cuts the sibling link and gives the copy its own tracker; unlike
     * SimpleDumpNode.copy there is no reset, and the result is null if cloning fails.
     */
    @Override public ViewNode getLastChild() {
        XPathDumpNode copy = null;
        try {
            copy = (XPathDumpNode) super.clone();
            copy.refresh();
            copy.setNextSibling(null);
            copy.attributes = (XPathAttributeTracker) getAttributeFilter().duplicate();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return copy;
    }

    /**
     * Only logs: any missing names are reported, with IsVisible called out separately; otherwise
     * an xpath using IsVisible is flagged when the options do not contain it. The node itself is
     * always returned.
     */
    @Override public ViewNode findChild(String xpath) {
        if (location != null) {
            DumpXpathCache cache = DumpXpathCache.getInstance();
            Collection<String> missingNames = cache.getMissingAttributes(location, xpath);
            if (CollectionUtils.isNotEmpty(missingNames)) {
                String missing = Joiner.on(", ").join(missingNames);
                if (missing.contains("IsVisible")) {
                    _log.debug(() -> "For location:" + location + " detected missing xpath attribute IsVisible among other missing attributes: " + missing);
                }
                else {
                    _log.debug(() -> "For location:" + location + " detected missing xpath attributes: " + missing);
                }
            }
            else if (cache.usesIsVisible(xpath)) {
                if (!options.containsIsVisible()) {
                    _log.debug(() -> "For location:" + location + " detected missing xpath attribute IsVisible");
                }
            }
        }
        return this;
    }

    @Override protected AttributeFilter getAttributeFilter() {
        if (this.attributes == null) {
            this.attributes = new XPathAttributeTracker(this);
        }
        return this.attributes;
    }

    @Override protected AbstractDumpNode createChildNode() {
        // Each child has a null type and shares the parent's mapper, location, device and options.
        return new XPathDumpNode(this, getRectangleMapper(), null, location, device, options);
    }

    @Override public boolean hasOwnProperty(String key) {
        return checkProperty(key, null, false);
    }

    @Override public Document toXml(boolean includeBounds) {
        // A WrappingDocument is completed before it is returned; any other document comes back
        // unchanged.
        Document doc = super.toXml(includeBounds);
        if (doc instanceof WrappingDocument) {
            ((WrappingDocument) doc).complete();
        }
        return doc;
    }

    @Override protected DocumentBuilderFactory createDocumentBuilderFactory() {
        // Wraps a new default factory and records this node as owner; its documents come out as
        // WrappingDocument, which toXml tests for.
        return new WrappingDocumentBuilder(this, DocumentBuilderFactory.newInstance());
    }
}
