/*
 * Data object for one node of a web dump, filled by Gson from JSON keys that match the field
 * names, with children in c. deserialize accepts a single object or an array whose first entry is
 * the root. It switches on the factory for children that arrive in string form. WebDump flattens
 * the tree and adjusts x and y of iframe content.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.Map;

public class WebDumpElement {
	/**
	 * The JSON key that deserialize checks to choose between plain Gson and the string-tolerant
	 * adapter.
	 */
	public static final String ChildrenFieldName = "c";
	
	public int cols = -1;
	public int rows = -1;
	public String column_names = null;
	public String cN;
	public String id;
	public String name;
	public String tagName;
	public String nN;
	public String type;
	public String alt;
	public String elementType;
	public String placeholder;
	
	public String text = null;
	/**
	 * Gson builds instances through the no-argument constructor, so keys missing from the dump
	 * leave these defaults, such as -1 for position and size.
	 */
	public double y = -1;
	public double x = -1;
	public double w = -1;
	public double h = -1;
	public double devicePixelRatio = -1;
	public String img = null;
	public String anchor = null;
	public String parentIframeId = null;
	public String parentIframeName = null;
	public String focused = null;
	public String value = null;
	public int scrollLeft = 0;
	public int scrollTop = 0;
	public String hid = null;
	public String disabled = null;
	public String checked = null;
	/**
	 * WebDump skips any element whose value here is zero or more, together with its children.
	 */
	public float __s4un__ = -1;
	public Map<String, String> additionalAttributes;
	public String selected = null;
	/**
	 * The content of the page's viewport meta tag, as iOS dumps report it.
	 */
	public String iosMetaViewPort = null;
	public int index = -1;
	/**
	 * The first client rectangle of an inline element; 0 when the dump gives none.
	 */
	public double SpanRect1Left = 0;
	public double SpanRect1Top = 0;
	public double SpanRect1Width = 0;
	public double SpanRect1Height = 0;

	// field names are the JSON keys of the dump
	private WebDumpElement[] c = new WebDumpElement[0];

	/**
	 * Only these fields count: an element with only tagName, nN, type and coordinates set is not
	 * added to WebDump's element list.
	 */
	public boolean isInteresting() {
		return hasValue(id) || hasValue(name) || hasValue(cN) || hasValue(text) || hasValue(img)
				|| hasValue(anchor) || hasValue(value) || hasValue(placeholder) || hasValue(alt) 
				|| hasValue(elementType) || hasValue(hid);
	}
	
	private boolean hasValue(String value) {
		// Both null and empty strings count as absent.
		return value != null && !value.isEmpty();
	}

	public int getCols() {
		return cols;
	}

	public int getRows() {
		return rows;
	}

	public String getColumnNames() {
		return column_names;
	}

	public String getcN() {
		return cN;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getnN() {
		return nN;
	}

	public String getAlt() {
		return alt;
	}

	public String getElementType() {
		return elementType;
	}

	public String getPlaceholder() {
		return placeholder;
	}

	public String getText() {
		return text;
	}

	public double getY() {
		return y;
	}

	public double getX() {
		return x;
	}

	public double getW() {
		return w;
	}

	public double getH() {
		return h;
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getDevicePixelRatio() {
		return devicePixelRatio;
	}

	public int getScrollLeft() {
		return scrollLeft;
	}

	public int getScrollTop() {
		return scrollTop;
	}

	/**
	 * The stub marker of the dump (its "__s4un__" entry): -1 unless the element is a stub.
	 */
	public float getStubProperty() {
		return __s4un__;
	}

	public String getImg() {
		return img;
	}

	public String getAnchor() {
		return anchor;
	}

	public String getParentIframeId() {
		return parentIframeId;
	}

	public String getParentIframeName() {
		return parentIframeName;
	}

	public String getFocused() {
		return focused;
	}

	public String getValue() {
		return value;
	}

	public String getHid() {
		return hid;
	}

	public String getDisabled() {
		return disabled;
	}

	public String getChecked() {
		return checked;
	}

	public Map<String, String> getAdditionalAttributes() {
		return additionalAttributes;
	}

	public String getSelected() {
		return selected;
	}

	public int getIndex() {
		return index;
	}

	public double getSpanRect1Left() {
		return SpanRect1Left;
	}

	public double getSpanRect1Top() {
		return SpanRect1Top;
	}

	public double getSpanRect1Width() {
		return SpanRect1Width;
	}

	public double getSpanRect1Height() {
		return SpanRect1Height;
	}

	public String getIosMetaViewPort() {
		return iosMetaViewPort;
	}

	/**
	 * Returns the live array, not a copy; an element parsed without a c key has the empty array.
	 */
	public WebDumpElement[] getChildren() {
		return this.c;
	}
	
	public static WebDumpElement deserialize(String rawWebDump) {
		GsonBuilder builder = new GsonBuilder();
		JsonReader reader = new JsonReader(new StringReader(rawWebDump));
		
		JsonElement jsonElement = new JsonParser().parse(reader);
		// A top-level array yields its first entry as the root, so an empty array throws.
		JsonObject root = jsonElement.isJsonArray() ? 
				jsonElement.getAsJsonArray().get(0).getAsJsonObject() : jsonElement.getAsJsonObject();
	
		jsonElement = root.get(ChildrenFieldName);
		// When c is already an array, default Gson is enough; a missing c also goes to the adapter
		// path, where it changes nothing.
		if (jsonElement != null && jsonElement.isJsonArray()) {
			WebDumpElement webDump = new Gson().fromJson(root, WebDumpElement.class);;
			return webDump;
		} else {
			// children may arrive as a JSON string holding the array
			builder.registerTypeAdapterFactory(new WebDumpArrayAdapterFactory());
			Gson gson = builder.create();
			WebDumpElement webDump = gson.fromJson(root, WebDumpElement.class);
			return webDump;
		}
	}
}
