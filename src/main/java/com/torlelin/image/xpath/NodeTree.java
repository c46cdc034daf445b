package com.torlelin.image.xpath;

import com.torlelin.device.DumpElement;
import com.torlelin.device.WebElementNode;
import com.torlelin.device.dump.DumpAttribute;
import com.torlelin.device.dump.NameFilter;
import com.torlelin.device.dump.ViewNode;
import com.torlelin.dump.xml.SimpleDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDumpLoader;
import com.torlelin.imagestudio.ErrorReporter;
import com.torlelin.imagestudio.model.DeviceSelection;
import com.torlelin.imagestudio.model.FileUtils;
import com.torlelin.imagestudio.model.ImageStudioConfiguration;
import com.torlelin.imagestudio.model.ProjectProperty;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class NodeTree holds reference to root node and selected node.
 */
public class NodeTree implements DumpTarget {

	/** The selected node. */
	protected ViewNode selected = null;

	/** The root node. */
	protected ViewNode root = null;
	
	/**
	 * Listeners are notified in insertion order. Adding an existing key replaces its listener but
	 * keeps its position.
	 */
	private LinkedHashMap<String, SelectionListener> listeners = new LinkedHashMap<String, SelectionListener>();

	/**
	 * Counts update calls, so callers can tell that the tree was refreshed.
	 */
	private int updateCount = 0;

	/**
	 * Instantiates a new node tree.
	 *
	 * @param root
	 *            the root node
	 */
	public NodeTree(ViewNode root) {
		super();
		this.root = root;
	}

	/**
	 * Gets the root node.
	 *
	 * @return the root node
	 */
	public ViewNode getRoot() {
		return root;
	}

	/**
	 * Sets the root node.
	 *
	 * @param root
	 *            the new root node
	 */
	public void setRoot(ViewNode root) {
		this.root = root;
	}

	/**
	 * Sets the dump's native root, as setRoot does.
	 */
	@Override
	public void setDump(ViewNode root) {
		setRoot(root);
	}

	/**
	 * Gets the selected node.
	 *
	 * @return the selected node
	 */
	public ViewNode getSelected() {
		return selected;
	}

	/**
	 * Sets the selected node.
	 *
	 * @param n
	 *            the new selected node
	 */
	public void setSelected(ViewNode n) {
		if (selected != null) {
			this.selected = null;
		}
		this.selected = n;
		for (SelectionListener listener : listeners.values()) {
			listener.setSelectedNode(this.selected);
		}
	}

	/**
	 * Paint the selected Node and all the nodes in the tree (in different colors)
	 * @param g The Graphics of the image 
	 * @param factor The scale factor applied to the node bounds
	 * @param scrn The rectangle the painted bounds are clipped to
	 * @param offsetX Added to the X coordinate when painting
	 * @param offsetY Added to the Y coordinate when painting
	 */
	public void paint(Graphics g, double factor, Rectangle scrn, int offsetX,
			int offsetY) {
		if (root == null) {
			return;
		}
		// The whole tree is drawn first and the selected node again last, so its green outline
		// stays on top.
		paintNode(root, g, factor, scrn, offsetX, offsetY, true);
		if (selected != null) {
			paintNode(selected, g, factor, scrn, offsetX, offsetY, false);
		}
	}
	
	/**
	 * Paint node, optionally with all children
	 * @param n the node 
	 * @param g The Graphics of the image 
	 * @param factor The scale factor applied to the node bounds
	 * @param r The rectangle the painted bounds are clipped to
	 * @param offsetX Added to the X coordinate when painting
	 * @param offsetY Added to the Y coordinate when painting
	 * @param recurse Should we move on to the children of the node
	 */
	private void paintNode(ViewNode n, Graphics g, double factor, Rectangle r,
			int offsetX, int offsetY, boolean recurse) {
		Graphics2D g2 = (Graphics2D) g;
		// init runs before the visibility check. An invisible node returns here, so none of its
		// children are painted either.
		n.init();
		if (!n.isVisible()) {
			return;
		}
		// Focused nodes are not outlined, but their children are still visited below.
		if (!n.isFocused()) {
			// Stroke and color go on a copy, so they don't carry over to sibling or child nodes.
			Graphics2D g2Copy = (Graphics2D) g2.create();
			if (selected == n) {
				g2Copy.setStroke(new BasicStroke(2.0f));
				g2Copy.setColor(Color.green);
			} else if (n.isWeb()) {
				g2Copy.setColor(Color.blue);
			} else if (n.isAutomator()) {
				g2Copy.setColor(Color.orange);
			} else {
				g2Copy.setColor(Color.red);
			}
			if (n.getBounds() != null && !n.isIgnored()) {
				Rectangle wrapped = intersect(r, n.getBounds());
				// Bounds are scaled first and offset after. With x=100, factor 0.5 and offsetX 10,
				// the outline starts at 60.
				g2Copy.drawRect((int) (wrapped.x * factor) + offsetX,
						(int) (wrapped.y * factor) + offsetY,
						(int) (wrapped.width * factor),
						(int) (wrapped.height * factor));
			}
			g2Copy.dispose();
		}
		if (recurse) {
			for (ViewNode child : n.getChildren()) {
				paintNode(child, g2, factor, r, offsetX, offsetY, true);
			}
		}
	}

	/**
	 * get the intersection of 2 Rectangles 
	 * @param r1 First Rectangle
	 * @param r2 Second Rectangle
	 * @return The intersection between RectAngle r1 and RectAngle r2
	 */
	private static Rectangle intersect(Rectangle r1, Rectangle r2) {
		// Returns r2 itself when it lies wholly inside r1, otherwise a new intersection rectangle.
		if (r1.contains(r2)) {
			return r2;
		}
		return (Rectangle) r1.createIntersection(r2);
	}

	/**
	 * Refreshes the tree using the root node: creates a new WebElementNode and
	 * marks the on-screen and top elements.
	 * @param loader the web dump loader
	 * @param canvasRect the canvas rectangle
	 * @param root the root node
	 */
	public static void refresh(WebDumpLoader loader, Rectangle canvasRect, ViewNode root) {
		// Order: reset the root, mark on-screen nodes in the root and in the new web tree, then
		// markTop, which takes both trees.
		if (root != null) {
			root.reset();
		}		
		
		WebElementNode webDumpNode = null; 
		
		webDumpNode = new WebElementNode(root, loader, null);
		
		DumpElement.markOnScreen(root, canvasRect);
		DumpElement.markOnScreen(webDumpNode, canvasRect);
		
		DumpElement.markTop(root, webDumpNode);
	}
	
	/**
	 * Update root node, create WebElementNode and mark the onScreen elements (can be visible but out of the canvas)  
	 * @param loader the web dump loader
	 * @param canvasRect the canvas rectangle
	 */
	public void update(WebDumpLoader loader, Rectangle canvasRect) {
		// Listeners get modelUpdated only after the refresh and the count increment.
		refresh(loader, canvasRect, root);
		updateCount++;
		for (SelectionListener listener : listeners.values()) {
			listener.modelUpdated(root);
		}
	}
	
	public void addListener(String key, SelectionListener listener) {
		listeners.put(key, listener);
	}
	
	/**
	 * Removes the listener.
	 *
	 * @param listener
	 *            the listener
	 */
	public void removeListener(SelectionListener listener) {

		// A null listener is ignored. Every key mapped to an equal listener is removed.
		if (listener != null) {
			listeners.entrySet().removeIf(
					entry -> listener.equals(entry.getValue()));
		}
	}

	/**
	 * Export nodes to XML file.
	 *
	 * @param f
	 *            the target file
	 */
	public void exportXml(File f) {
		// A parser configuration failure propagates as a RuntimeException, while write and
		// transform failures go to ErrorReporter. A null root throws at appendTo.
		Document d;
		try {
			d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}

		// importXml looks for this "nodes" element.
		Element root = d.createElement("nodes");
		d.appendChild(root);

		this.root.appendTo(root, d);

		try (Writer w = new OutputStreamWriter(new FileOutputStream(f),
				StandardCharsets.UTF_8)) {
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer;
			try {
				transformer = transformerFactory.newTransformer();
			} catch (TransformerConfigurationException e1) {
				throw new RuntimeException(e1);
			}
			DOMSource source = new DOMSource(d);
			StreamResult result = new StreamResult(w);

			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}

	}

	/**
	 * Sets the selected element according to the point.
	 *
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param factor
	 *            the factor
	 */
	public void selectAt(int x, int y, double factor) {
		if (selected != null) {
			selected = null;
		}

		// Compound assignment truncates to int: x=101 with factor 2.0 gives 50. The point must
		// already exclude the offset that paint adds.
		x /= factor;
		y /= factor;

		ArrayList<ViewNode> list = new ArrayList<ViewNode>();

		// Every collected node has non-null bounds, so the area calculation below can't hit a
		// null.
		collectAt(root, new Point(x, y), list);

		// The smallest area wins, and with >= a later node wins ties. Children are collected after
		// their parent, so the deeper node wins. The product is computed as a long: 50000*50000
		// exceeds Integer.MAX_VALUE, and the stored area is clamped to it.
		int area = Integer.MAX_VALUE;
		long nodeArea = 0;
		for (ViewNode n : list) {
			if (!n.isFocused() && !isHiddenByParent(n)) {
				nodeArea = (long) n.getBounds().width * n.getBounds().height;
				if (area >= nodeArea) {
					selected = n;
					area = nodeArea > Integer.MAX_VALUE ? Integer.MAX_VALUE
							: (int) nodeArea;
				}
			}
		}
		// Fallback when every hit was hidden by a parent: it ignores parentHidden and, with >,
		// keeps the earlier node on ties.
		if (selected == null) {
			for (ViewNode n : list) {
				if (!n.isFocused()) {
					nodeArea = (long) n.getBounds().width * n.getBounds().height;
					if (area > nodeArea) {
						selected = n;
						area = nodeArea > Integer.MAX_VALUE ? Integer.MAX_VALUE
								: (int) nodeArea;
					}
				}
			}
		}

		// Listeners are notified even when nothing was hit and selected is null.
		for (SelectionListener listener : listeners.values()) {
			listener.setSelectedNode(selected);
		}
		
		String dumpSelectedProperty = ImageStudioConfiguration.getInstance()
				.getProperty("dump.selected.element");
		// Writes element.xml to the home folder only when "dump.selected.element" is "true" and
		// the selection is a SimpleDumpNode. Errors are printed, not thrown.
		if ("true".equals(dumpSelectedProperty)){
			File target = new File(ImageStudioConfiguration.getDataDir(),
					"element.xml");
			if (selected instanceof SimpleDumpNode) {
				try {
					exportElement(selected, target);
				} catch (Exception e) {				
					e.printStackTrace();
				} 
			}
		}
		
	}

	/**
	 * parentHidden counts only when OBJECTSPY_SELECT_IGNOREPARENTS is false. The value is compared
	 * case-insensitively.
	 */
	private boolean isHiddenByParent(ViewNode node) {
		return !(DeviceSelection.getInstance().getProjectSettings().getBoolean(
				ProjectProperty.OBJECTSPY_SELECT_IGNOREPARENTS))
				&& ("true".equalsIgnoreCase(node
						.getPropertyValue("parentHidden")));
	}

	/**
	 * Collects the visible elements at the point.
	 *
	 * @param source
	 *            the node whose descendants are searched
	 * @param p
	 *            the point
	 * @param found
	 *            receives the matching nodes
	 */
	private static void collectAt(ViewNode source, Point p,
			ArrayList<ViewNode> found) {
		// The source node itself is never collected. The search descends into every child whether
		// or not it was hit, because a child can lie outside its parent's bounds.
		for (ViewNode n : source.getChildren()) {
			if (n.getBounds() != null && n.getBounds().contains(p)) {
				if (n.isVisible()) {
					found.add(n);
				}
			}
			collectAt(n, p, found);
		}
	}

	/**
	 * Import nodes from XML file.
	 */
	public static NodeTree importXml(File f) {
		try {
			// The file is read twice: parsed as a DOM, and read as raw content for the
			// SimpleDumpNode.
			Document d = FileUtils.parseXml(f.getAbsolutePath(), false);
			SimpleDumpNode r = new SimpleDumpNode(null, FileUtils.read(new FileInputStream(f)));		
			
			NodeList nodes = d.getElementsByTagName("nodes");
			// Returns null when there is no "nodes" element, or after any exception has been
			// handled.
			if (nodes.getLength() <= 0) {
				return null;
			}
			r.readFrom((Element) nodes.item(0));
			NodeTree tree = new NodeTree(r);
			return tree;
						
		} catch (Exception e) {			
			ErrorReporter.getInstance().report(e);
			return null; 
		}
	}

	public int getUpdateCount() {
		return updateCount;
	}
	
	private void exportElement(ViewNode node, File target) throws ParserConfigurationException {
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.newDocument();
		Element root = d.createElement("element");
		d.appendChild(root);
		// Every property becomes an attribute. The xpath and uuid set after them replace
		// properties with the same name.
		Iterable<DumpAttribute> attrs = node.getPropertiesMatching(NameFilter.ALL);
		for (DumpAttribute a : attrs) {
			root.setAttribute(a.getType(), a.getValue());
		}
		String captureText = XPathService.getInstance().captureText(node, false, true);
		root.setAttribute("xpath", "xpath=" + captureText);
		// A new random uuid on each export, so repeated exports of one node differ.
		root.setAttribute("uuid", UUID.randomUUID().toString());
		try (Writer w = new OutputStreamWriter(new FileOutputStream(target),
				StandardCharsets.UTF_8)) {
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer;
			try {
				transformer = transformerFactory.newTransformer();
			} catch (TransformerConfigurationException e1) {
				throw new RuntimeException(e1);
			}
			DOMSource source = new DOMSource(d);
			StreamResult result = new StreamResult(w);

			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
	}

}
