package com.torlelin.device;

import com.torlelin.License.ImageStudioHelpers;
import com.torlelin.image.deviceactions.analyzer.ElementAnalyzer;
import com.torlelin.image.tree.NodeAttribute;
import com.torlelin.image.tree.NodeXmlWriter;
import com.torlelin.image.tree.UiNode;
import com.torlelin.image.tree.XPathUtils;

import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.config.AgentFlags;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tree node for a device UI hierarchy. Getters call init() first. Any change to bounds or children
 * calls prepare(), which drops the cached XML document on this node and on every ancestor.
 */
public class DeviceUiNode
  implements UiNode
{
  private Document document;
  private String source;
  public boolean locked = false;
  public LinkedList<UiNode> children = new LinkedList<>();
  public Rectangle bounds = null;
  protected Rectangle deviceBounds = null;
  public UiNode parent = null;
  public LinkedHashMap<String, NodeAttribute> properties = new LinkedHashMap<>();
  private boolean web = false;
  private boolean selected = false;
  private boolean ignored = false;
  private boolean visible = true;
  public boolean isAutomator = false;
  private boolean hidden = false;
  private String activity = null;
  protected boolean keyboardOpen = false;
  protected Rectangle screenBounds = null;
  protected String knownSuperClass = null;
  protected RectangleMapper boundsMapper = new IdentityBoundsMapper(this);
  
  @Override
  public final String getSource()
  {
    return this.source;
  }
  
  /**
   * Object.clone copy. Flags, bounds and the document field are shared with this node, but the
   * copy starts with no parent, no children and no properties. Returns null if cloning is refused.
   */
  private DeviceUiNode cloneNode()
  {
    DeviceUiNode res = null;
    try
    {
      res = (DeviceUiNode)super.clone();
      res.children = new LinkedList();
      res.parent = null;
      res.properties = new LinkedHashMap();
      res.source = this.source;
      res.prepare();
      res.prepare();
    }
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
    }
    return res;
  }
  
  /**
   * Replacing bounds invalidates the cached document up to the root.
   */
  public final void setBounds(Rectangle bounds)
  {
    this.bounds = bounds;
    prepare();
  }
  
  /**
   * With a parent, the source comes from the parent and the argument is ignored. A root takes the
   * given source.
   */
  public DeviceUiNode(UiNode parent, String source)
  {
    this.parent = parent;
    if (parent != null)
    {
      this.source = parent.getSource();
    }
    else
    {
      this.source = source;
    }
  }
  
  /**
   * Same source rule as the other constructor. This one also sets the mapper used for bounds.
   */
  public DeviceUiNode(DeviceUiNode parent, RectangleMapper boundsMapper, String source)
  {
    this.parent = parent;
    this.boundsMapper = boundsMapper;
    if (parent != null)
    {
      this.source = parent.source;
    }
    else
    {
      this.source = source;
    }
  }
  
  /**
   * Adds a "class" property only when device property names are enabled and a platform is given.
   * An existing "class" entry is overwritten.
   */
  public final void init(String targetPlatform)
  {
    if ((AgentFlags.uftAddon) && (targetPlatform != null)) {
      this.properties.put("class", new NodeAttribute("class", targetPlatform, false));
    }
  }
  
  /**
   * Empty hook, run before the getters and before painting and XML output.
   */
  public void init() {}
  
  @Override
  public final List<UiNode> getChildren()
  {
    // The returned view follows later adds to this list, but not the new list made by clearCache.
    init();
    return Collections.unmodifiableList(this.children);
  }
  
  @Override
  public final void addChild(UiNode child)
  {
    // LinkedList.remove uses the overridden equals, so the first child equal to the new one is
    // removed before appending. Adding a node that is already present moves it to the end instead
    // of duplicating it.
    if (this.children != null)
    {
      this.children.remove(child);
      this.children.add(child);
      prepare();
    }
  }
  
  @Override
  public final void clearCache()
  {
    // Children are dropped by swapping in a new list, and prepare then drops the cached document.
    this.children = new LinkedList();
    prepare();
  }
  
  @Override
  public final LinkedHashMap<String, NodeAttribute> getAttributes()
  {
    // Returns the live map. Changes made through it do not call prepare.
    init();
    return this.properties;
  }
  
  @Override
  public final Rectangle getBounds()
  {
    init();
    return this.bounds;
  }
  
  @Override
  public final UiNode getParent()
  {
    init();
    return this.parent;
  }
  
  @Override
  public final Rectangle getDeviceLocation()
  {
    init();
    return this.deviceBounds;
  }
  
  @Override
  public final void writeXml(Element element, Document document)
  {
    init();
    // Bounds attributes are written only when bounds exist. The properties element is written
    // before the children element, and readXml depends on that order.
    if (this.bounds != null)
    {
      element.setAttribute("x", Integer.toString(this.bounds.x));
      element.setAttribute("y", Integer.toString(this.bounds.y));
      element.setAttribute("w", Integer.toString(this.bounds.width));
      element.setAttribute("h", Integer.toString(this.bounds.height));
    }
    element.setAttribute("ignored", Boolean.toString(this.ignored));
    element.setAttribute("web", Boolean.toString(this.web));
    Element propsElement = document.createElement("properties");
    element.appendChild(propsElement);
    for (NodeAttribute prop : this.properties.values())
    {
      Element propElement = document.createElement("property");
      propElement.setAttribute("type", prop.type);
      propElement.setAttribute("value", prop.value);
      propsElement.appendChild(propElement);
    }
    Element childrenElement = document.createElement("children");
    element.appendChild(childrenElement);
    for (UiNode child : getChildren())
    {
      Element childElement = document.createElement("node");
      childrenElement.appendChild(childElement);
      child.writeXml(childElement, document);
    }
  }
  
  /**
   * Reverse of writeXml. When "x" is present, "y", "w" and "h" must be integers too, since a
   * missing attribute reads as an empty string and parseInt throws.
   */
  public final void readXml(Element element)
  {
    prepare();
    if (element.hasAttribute("x")) {
      this.bounds = new Rectangle(Integer.parseInt(element.getAttribute("x")), Integer.parseInt(element.getAttribute("y")), Integer.parseInt(element.getAttribute("w")), Integer.parseInt(element.getAttribute("h")));
    }
    this.web = "true".equals(element.getAttribute("web"));
    this.ignored = "true".equals(element.getAttribute("ignored"));
    // getElementsByTagName searches all descendants in document order. The first match is this
    // node's own element because writeXml puts it ahead of the nested children.
    NodeList propsList = element.getElementsByTagName("properties");
    if (propsList.getLength() > 0)
    {
      NodeList props = ((Element)propsList.item(0)).getChildNodes();
      for (int i = 0; i < props.getLength(); i++)
      {
        Node node = props.item(i);
        if ((node instanceof Element))
        {
          Element propElement = (Element)node;
          NodeAttribute prop = new NodeAttribute();
          prop.type = propElement.getAttribute("type");
          prop.value = propElement.getAttribute("value");
          // Keyed by type. A repeated type keeps its first position in the map but takes the last
          // value.
          this.properties.put(prop.type, prop);
        }
      }
    }
    NodeList childrenList = element.getElementsByTagName("children");
    if (childrenList.getLength() > 0)
    {
      NodeList children = ((Element)childrenList.item(0)).getChildNodes();
      for (int i = 0; i < children.getLength(); i++)
      {
        Node node = children.item(i);
        if (((node instanceof Element)) && 
          (((Element)node).getTagName().equals("node")))
        {
          // Children get this node as parent, so they inherit its source.
          DeviceUiNode child = new DeviceUiNode(this, null);
          child.readXml((Element)node);
          this.children.add(child);
        }
      }
    }
  }
  
  @Override
  public String getPropertyValue(String name)
  {
    // With device property names on, generic names map to device names, e.g. "width" becomes
    // "dev_width". Other names pass through unchanged. Returns null when the property is absent.
    if (AgentFlags.uftAddon) {
      switch (name)
      {
      case "x": 
        name = "dev_x";
        break;
      case "y": 
        name = "dev_y";
        break;
      case "width": 
        name = "dev_width";
        break;
      case "height": 
        name = "dev_height";
        break;
      case "onScreen": 
        name = "on_screen";
        break;
      }
    }
    if (this.properties.containsKey(name)) {
      return ((NodeAttribute)this.properties.get(name)).value;
    }
    return null;
  }
  
  /**
   * The default is used only when the property is absent. A present non-numeric value throws
   * NumberFormatException.
   */
  private Integer getIntProperty(String name, Integer defaultInt)
  {
    String intValStr = getPropertyValue(name);
    Integer intVal = null;
    if (intValStr != null) {
      intVal = Integer.valueOf(Integer.parseInt(intValStr));
    }
    return (Integer)ImageStudioHelpers.firstNonNull(intVal, defaultInt);
  }
  
  @Override
  public final void paint(Graphics g, double scale, boolean isRead, Rectangle trim, int offset, int offsetY, boolean areChildrenHidden)
  {
    // Nothing is drawn for an invisible node or its children. A hidden node skips only its own
    // outline.
    Graphics2D g2 = (Graphics2D)g;
    init();
    if (!this.visible) {
      return;
    }
    if (!this.hidden)
    {
      // Drawing on a copy keeps the stroke and colour changes away from the caller and from the
      // children.
      Graphics2D g2d = (Graphics2D)g2.create();
      // Colour priority is selected, then web, then isAutomator, then the default.
      if (this.selected)
      {
        g2d.setStroke(new BasicStroke(2.0F));
        g2d.setColor(Color.green);
      }
      else if (this.web)
      {
        g2d.setColor(Color.blue);
      }
      else if (this.isAutomator)
      {
        g2d.setColor(Color.orange);
      }
      else
      {
        g2d.setColor(Color.red);
      }
      if ((this.bounds != null) && (!this.ignored))
      {
        Rectangle targetBounds = this.bounds;
        // Bounds are clipped to trim before scaling.
        Rectangle bounds = trim.contains(targetBounds) ? targetBounds : (Rectangle)trim.createIntersection(targetBounds);
        // Example: x 100, scale 0.5 and offset 10 give a left edge of 60. The right and bottom
        // values hold the scaled width and height, as drawRect expects.
        int targetLeft = (int)(bounds.x * scale) + offset;
        int targetTop = (int)(bounds.y * scale) + offsetY;
        int targetRight = (int)(bounds.width * scale);
        int targetBottom = (int)(bounds.height * scale);
        g2d.drawRect(targetLeft, targetTop, targetRight, targetBottom);
      }
      g2d.dispose();
    }
    // Children are painted only when areChildrenHidden is true, and they are always passed true.
    if (areChildrenHidden) {
      for (UiNode child : getChildren()) {
        child.paint(g2, scale, isRead, trim, offset, offsetY, true);
      }
    }
  }
  
  @Override
  public final void setSelected(boolean selected)
  {
    this.selected = selected;
  }
  
  @Override
  public final boolean isEncoded()
  {
    return this.web;
  }
  
  public final void setWeb(boolean web)
  {
    this.web = web;
  }
  
  @Override
  public final boolean isIgnored()
  {
    return this.ignored;
  }
  
  public final void setIgnored(boolean ignored)
  {
    this.ignored = ignored;
  }
  
  @Override
  public String toString()
  {
    // Uses the first non-empty value of text (blank counts as empty), nodeName, hint, html_tag or
    // placeholder. Otherwise it uses the last dot-separated part of class, e.g.
    // "android.widget.Button" gives "Button".
    if ((getAttributes().containsKey("text")) && (!getPropertyValue("text").trim().isEmpty())) {
      return getPropertyValue("text");
    }
    if ((getAttributes().containsKey("nodeName")) && (!getPropertyValue("nodeName").isEmpty())) {
      return getPropertyValue("nodeName");
    }
    if ((getAttributes().containsKey("hint")) && (!getPropertyValue("hint").isEmpty())) {
      return getPropertyValue("hint");
    }
    if ((getAttributes().containsKey("html_tag")) && (!getPropertyValue("html_tag").isEmpty())) {
      return getPropertyValue("html_tag");
    }
    if ((getAttributes().containsKey("placeholder")) && (!getPropertyValue("placeholder").isEmpty())) {
      return getPropertyValue("placeholder");
    }
    if (getAttributes().containsKey("class"))
    {
      String res = getPropertyValue("class");
      if (res != null)
      {
        String[] parts = res.split("\\.");
        res = parts[(parts.length - 1)];
        return res;
      }
      return "Unknown";
    }
    return "Unknown";
  }
  
  @Override
  public final boolean isVisible()
  {
    return this.visible;
  }
  
  @Override
  public final void setVisible(boolean visible)
  {
    this.visible = visible;
    // Applies the same visibility to the whole subtree.
    for (UiNode child : getChildren()) {
      child.setVisible(visible);
    }
  }
  
  @Override
  public final boolean isDisabled()
  {
    return this.isAutomator;
  }
  
  @Override
  public boolean equals(Object o)
  {
    return equals(o, false);
  }
  
  @Override
  public final boolean equals(Object o, boolean isGoodEnough)
  {
    // Nodes of different runtime classes are never equal, even a subclass and its base.
    if (o == null) {
      return false;
    }
    if (!o.getClass().equals(getClass())) {
      return false;
    }
    if (o == this) {
      return true;
    }
    DeviceUiNode other = (DeviceUiNode)o;
    // Bounds are compared only in strict mode, and only when this node has bounds.
    if ((!isGoodEnough) && (this.bounds != null) && (!this.bounds.equals(other.getBounds()))) {
      return false;
    }
    // In loose mode, differences in position, size and visibility properties are ignored
    for (String key : this.properties.keySet()) {
      if ((!((NodeAttribute)this.properties.get(key)).equals(other.getAttributes().get(key))) && ((!isGoodEnough) || ((!key.equals("x")) && (!key.equals("y")) && (!key.equals("dev_x")) && (!key.equals("dev_y")) && (!key.equals("dev_width")) && (!key.equals("dev_height")) && (!key.equals("width")) && (!key.equals("height")) && (!key.equals("hidden")) && (!key.equals("on_screen")) && (!key.equals("onScreen")) && (!key.equals("parentHidden"))))) {
        return false;
      }
    }
    // The reverse pass catches keys present only on the other node.
    for (String key : other.getAttributes().keySet()) {
      if ((!((NodeAttribute)other.getAttributes().get(key)).equals(this.properties.get(key))) && ((!isGoodEnough) || ((!key.equals("x")) && (!key.equals("y")) && (!key.equals("dev_x")) && (!key.equals("dev_y")) && (!key.equals("dev_width")) && (!key.equals("dev_height")) && (!key.equals("width")) && (!key.equals("height")) && (!key.equals("hidden")) && (!key.equals("on_screen")) && (!key.equals("onScreen")) && (!key.equals("parentHidden"))))) {
        return false;
      }
    }
    // Children must match in count and order, compared recursively in the same mode.
    if (this.children.size() != other.getChildren().size()) {
      return false;
    }
    for (int i = 0; i < this.children.size(); i++)
    {
      UiNode child = (UiNode)this.children.get(i);
      if (!child.equals(other.getChildren().get(i), isGoodEnough)) {
        return false;
      }
    }
    // Both nodes must also sit at the same index among their parents' children. This node is found
    // in its parent's list by identity.
    if (this.parent != null)
    {
      int i = 0;
      while (i < this.parent.getChildren().size())
      {
        UiNode child = (UiNode)this.parent.getChildren().get(i);
        if (child == this) {
          break;
        }
        i++;
      }
      if (i == this.parent.getChildren().size()) {
        return false;
      }
      if ((other.getParent() == null) || (other.getParent().getChildren().get(i) != other)) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public final String getIdentification()
  {
    // The name comes from id, then accessibilityLabel, then name. Non-empty text of a non-input
    // element is appended in quotes, e.g. id "login" with text "Sign in" gives login("Sign in").
    // Otherwise content is used the same way. Falls back to class and may return null.
    String tag = getPropertyValue("id");
    if (tag == null) {
      tag = getPropertyValue("accessibilityLabel");
    }
    if (tag == null) {
      tag = getPropertyValue("name");
    }
    String text = getPropertyValue("text");
    if ((text != null) && (!text.isEmpty()) && (!ElementAnalyzer.isInputElement(this))) {
      if (tag == null) {
        tag = getPropertyValue("text");
      } else {
        tag = tag + "(\"" + getPropertyValue("text") + "\")";
      }
    } else if (getPropertyValue("content") != null) {
      if (tag == null) {
        tag = getPropertyValue("content");
      } else {
        tag = tag + "(\"" + getPropertyValue("content") + "\")";
      }
    }
    if ((tag == null) && (getPropertyValue("class") != null)) {
      tag = getPropertyValue("class");
    }
    return tag;
  }
  
  @Override
  public final void setParent(UiNode parent)
  {
    this.parent = parent;
  }
  
  @Override
  public final boolean isHidden()
  {
    return this.hidden;
  }
  
  @Override
  public final void setExpanded(boolean isExpanded)
  {
    // Sets the hidden flag that paint checks.
    this.hidden = isExpanded;
  }
  
  public static void hideSubtree(UiNode node, boolean includeChildren)
  {
    // Nodes whose "top" property is "true" keep their flag. Recursion still reaches their children
    // when includeChildren is set.
    if (!"true".equals(node.getPropertyValue("top"))) {
      node.setExpanded(true);
    }
    if (includeChildren) {
      for (UiNode child : node.getChildren()) {
        hideSubtree(child, includeChildren);
      }
    }
  }
  
  public static void setHiddenRecursive(UiNode node, boolean hidden)
  {
    // Sets the same flag on every node of the subtree, including "top" nodes.
    node.setExpanded(hidden);
    for (UiNode child : node.getChildren()) {
      setHiddenRecursive(child, hidden);
    }
  }
  
  @Override
  public final String getActivity()
  {
    // Inherits the activity from the nearest ancestor that has one and caches it. A later change
    // on that ancestor is not seen here.
    if ((this.activity == null) && (getParent() != null)) {
      this.activity = getParent().getActivity();
    }
    return this.activity;
  }
  
  public final void setActivity(String activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final boolean isKeyboardOpen()
  {
    return this.keyboardOpen;
  }
  
  @Override
  public final Rectangle getDeviceBounds()
  {
    return this.screenBounds;
  }
  
  @Override
  public final String getKnownSuperClass()
  {
    return this.knownSuperClass;
  }
  
  @Override
  public final boolean isScrollable()
  {
    // True when hidden or parentHidden is "true" in any letter case, or when width or height is
    // zero or less. A missing width or height defaults to Integer.MAX_VALUE, so absence alone
    // never counts.
    return ("true".equalsIgnoreCase(getPropertyValue("hidden"))) || ("true".equalsIgnoreCase(getPropertyValue("parentHidden"))) || (getIntProperty("width", Integer.valueOf(Integer.MAX_VALUE)).intValue() <= 0) || (getIntProperty("height", Integer.valueOf(Integer.MAX_VALUE)).intValue() <= 0);
  }
  
  @Override
  public final UiNode getNextSibling()
  {
    // Returns the topmost ancestor, or this node when it has no parent.
    UiNode parent = this;
    for (UiNode testedParent = this; testedParent != null; testedParent = testedParent.getParent()) {
      parent = testedParent;
    }
    return parent;
  }
  
  @Override
  public final boolean containsNode(UiNode node)
  {
    // Checks only strict ancestors, by identity. The node itself does not count.
    for (UiNode testedParent = this; testedParent.getParent() != null;)
    {
      testedParent = testedParent.getParent();
      if (node == testedParent) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public final void prepare()
  {
    // Recursion stops at the root, so the whole ancestor chain loses its cached document.
    this.document = null;
    if (this.parent != null) {
      this.parent.prepare();
    }
  }
  
  @Override
  public final Document getDocument()
  {
    init();
    // Built once and reused until prepare clears it.
    if (this.document == null) {
      this.document = NodeXmlWriter.toXml(this, false);
    }
    return this.document;
  }
  
  public final void saveToFile(File file)
  {
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    try
    {
      DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
      Document doc = documentBuilder.newDocument();
      Element rootElement = doc.createElement("element");
      doc.appendChild(rootElement);
      // Each property becomes an attribute named by its key, so keys must be legal XML names or
      // setAttribute throws.
      if (this.properties != null) {
        for (String key : this.properties.keySet())
        {
          NodeAttribute attr = (NodeAttribute)this.properties.get(key);
          rootElement.setAttribute(key, attr.value);
        }
      }
      rootElement.setAttribute("xpath", "xpath=" + XPathUtils.generateXPath(this, false, true));
      // A new random uuid is written on every save.
      rootElement.setAttribute("uuid", UUID.randomUUID().toString());
      FileOutputStream output;
      OutputStreamWriter writer;
      try
      {
        output = new FileOutputStream(file);
        writer = new OutputStreamWriter(output, "utf-8");
      }
      catch (IOException ex)
      {
        throw new RuntimeException(ex);
      }
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = null;
      try
      {
        transformer = transformerFactory.newTransformer();
      }
      catch (TransformerConfigurationException ex)
      {
        try
        {
          writer.close();
        }
        catch (IOException closeEx) {}
        throw new RuntimeException(ex);
      }
      DOMSource source = new DOMSource(doc);
      StreamResult result = new StreamResult(writer);
      transformer.setOutputProperty("encoding", "UTF-8");
      transformer.setOutputProperty("indent", "yes");
      try
      {
        transformer.transform(source, result);
      }
      catch (TransformerException ex)
      {
        try
        {
          writer.close();
        }
        catch (IOException closeEx) {}
        throw new RuntimeException(ex);
      }
      try
      {
        // The writer is closed before the stream it wraps. Close failures are reported, not
        // thrown.
        writer.close();
        output.close();
      }
      catch (Exception ex)
      {
        ErrorReporter.getInstance().report(ex);
      }
      return;
    }
    catch (ParserConfigurationException ex)
    {
      // Rethrown unchecked, keeping the original exception type.
      throw DeviceUiNode.<RuntimeException>sneakyThrow(ex);
    }
  }
  
  @Override
  public final UiNode copy()
  {
    return cloneNode();
  }
  
  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
