/*
 * Keeps a tree of UiNode elements with at most one selected node, and tells registered listeners
 * when the selection changes or a web dump is attached. Selection comes from select or from a
 * click point in selectAt, and both clear the old node's flag first. paint draws the tree and then
 * the selection over it. saveXml and open store the tree as XML under one "nodes" element.
 */
package com.torlelin.image.tree;

import com.torlelin.device.NativeElementNode;
import com.torlelin.device.DeviceUiNode;
import com.torlelin.device.WebDumpNode;
import com.torlelin.image.agent.android.adb.screen.ui.WebDump;

import com.torlelin.imagestudio.ErrorReporter;
import imagestudio.model.AppSettings;
import com.torlelin.imagestudio.model.FileUtils;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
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

public final class ElementTree {
	private UiNode selected = null;

	private UiNode root = null;

	/**
	 * Because this is a LinkedHashMap, listeners are called in registration order, and registering
	 * under an existing name replaces that handler.
	 */
	public LinkedHashMap<String, SelectionListener> listeners = new LinkedHashMap<>();

	public ElementTree(UiNode window) {
		this.root = window;
	}

	public final UiNode getRoot() {
		return(this.root);
	}

	public final UiNode getSelected() {
		return(this.selected);
	}

	/**
	 * Passing null deselects. Listeners are told either way, even when the node is unchanged.
	 */
	public final void select(UiNode node) {
		if (this.selected != null) {
			this.selected.setSelected(false);
			this.selected = null;
		}

		this.selected = node;

		if (this.selected != null) {
			this.selected.setSelected(true);
		}

		for (SelectionListener h : this.listeners.values()) {
			h.onSelectionChanged(this.selected);
		}
	}

	public final void paint(Graphics g, double zoom, boolean fill, Rectangle clipBounds, int xOffset, int yOffset) {
		if (this.root == null) {
			return;
		}

		this.root.paint(g, zoom, fill, clipBounds, xOffset, yOffset, true);

		if (this.selected != null) {
			// The selection is painted again after the whole tree, with main false, so it shows
			// over it.
			this.selected.paint(g, zoom, fill, clipBounds, xOffset, yOffset, false);
		}
	}

	public final void attach(WebDump dump, Rectangle bounds) {
		if (this.root != null) {
			this.root.prepare();
		}

		new WebDumpNode(this.root, dump, dump.root, null);

		NativeElementNode.updateOnScreen(this.root, bounds);
		NativeElementNode.markTop(this.root);

		// Listeners receive the root, not the selection.
		for (SelectionListener h : listeners.values()) {
			h.onAttached(root);
		}
	}

	public final void addListener(String name, SelectionListener handler) {
		this.listeners.put(name, handler);
	}

	/**
	 * Requires a non-null root. Setup, open and transform failures are rethrown unchecked, and the
	 * writer is closed first once it exists. Close failures at the end are only reported.
	 */
	public final void saveXml(File file) {
		// build
		Document doc;

		DocumentBuilder docBuilder = null;
		try {
			docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
		
		doc = docBuilder.newDocument();
		Element rootElement = doc.createElement("nodes");
		doc.appendChild(rootElement);

		root.writeXml(rootElement, doc);

		// prepare writers
		FileOutputStream fis;
		OutputStreamWriter isw;
		try {
			fis = new FileOutputStream(file);
			isw = new OutputStreamWriter(fis, "utf-8");
		} catch (IOException e) {
			throw new RuntimeException(e);
		} 

		Transformer transformer = null;
		try {
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			transformer = transformerFactory.newTransformer();
		} catch (TransformerConfigurationException e) {
			try {
				isw.close();
			} catch (IOException e1) {
				// Ignore..
			}
			
			throw new RuntimeException(e);
		}
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(isw);

		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		// write
		try {
			transformer.transform(source, result);
		} catch (TransformerException te) {
			try {
				isw.close();
			} catch (IOException e1) {
				// Ignore..
			}

			throw new RuntimeException(te);
		}
		try {
			isw.close();
			fis.close();
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
		}
	}

	/**
	 * Dividing by zoom maps view coordinates to tree coordinates, truncating: x 301 at zoom 2.0
	 * gives 150. Listeners are told even when nothing matches.
	 */
	public final void selectAt(int x, int y, double zoom) {
		if (this.selected != null) {
			this.selected.setSelected(false);
			this.selected = null;
		}

		Point pt = new Point((int) (x / zoom), (int) (y / zoom));
		int minArea = Integer.MAX_VALUE;

		UiNode match = null;

		ArrayList<UiNode> nodes = new ArrayList<>();
		collectHits(this.root, pt, nodes);

		for (UiNode n : nodes) {
			if ("true".equalsIgnoreCase(n.getPropertyValue("hidden")) || n.isHidden() || "true".equalsIgnoreCase(n.getPropertyValue("parentHidden"))) {
				continue;
			}

			// The area is computed in long so width times height cannot overflow, and it is
			// clamped when stored.
			long l = ((long) (n.getBounds().width)) * ((long) (n.getBounds().height));

			// Using >= lets a later hit of equal area win. Hits are collected parents first, so an
			// equal-sized child beats its parent.
			if (minArea >= l) {
				match = n;
				minArea = l > Integer.MAX_VALUE ? Integer.MAX_VALUE: (int) l;
			}
		}

		// Runs only when every hit was skipped, so minArea is still MAX_VALUE. This pass ignores
		// the hidden properties, and its strict > keeps the first of equal areas.
		if (match == null) {
			for (UiNode n : nodes) {

				if (n.isHidden()) {
					continue;
				}

				long l = ((long) (n.getBounds().width)) * ((long) (n.getBounds().height));

				if (minArea > l) {
					match = n;
					minArea = l > Integer.MAX_VALUE ? Integer.MAX_VALUE: (int) l;
				}
			}
		}
		
		selected = match;

		if (this.selected != null) {
			this.selected.setSelected(true);
		}

		for (SelectionListener h : listeners.values()) {
			h.onSelectionChanged(selected);
		}

		// When this setting is "true", each click overwrites element.xml in the working directory
		// with a DeviceUiNode selection. Errors are only printed.
		if ("true".equals(AppSettings.getInstance().getProperty("dump.selected.element"))) {
			File file = new File(AppSettings.getWorkingDir(), "element.xml");
			if (selected instanceof DeviceUiNode) {
				try {
					((DeviceUiNode) selected).saveToFile(file);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Walks depth-first, parent before children. The starting node is never tested, and descent
	 * continues under misses, so a child outside its parent's bounds can still be hit.
	 */
	private static void collectHits(UiNode node, Point pt, ArrayList<UiNode> nodes) {
		for (UiNode c : node.getChildren()) {
			if ((c.getBounds() != null) && c.getBounds().contains(pt) && c.isVisible()) {
				nodes.add(c);
			}

			collectHits(c, pt, nodes);
		}
	}

	/**
	 * Reads the file twice: once as parsed XML, and once fully into the DeviceUiNode constructor.
	 * The root then loads from the first "nodes" element. Returns null after reporting a read
	 * failure, or silently if no such element exists.
	 */
	public static ElementTree open(File file) {
		Document doc = null;
		try {
			doc = FileUtils.parseXml(file.getAbsolutePath(), false);
		} catch (Exception e) {
			ErrorReporter.getInstance().report(e);
			return null;
		}

		DeviceUiNode root = null;
		try {
			root = new DeviceUiNode(null, FileUtils.readFully(new FileInputStream(file)));
		} catch (IOException e) {
			ErrorReporter.getInstance().report(e);
			return null;
		}
		NodeList nl = doc.getElementsByTagName("nodes");
		if (nl.getLength() > 0) {
			root.readXml((Element) nl.item(0));
			return new ElementTree(root);
		}

		return null;

	}
}
