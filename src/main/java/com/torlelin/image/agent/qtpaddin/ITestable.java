package com.torlelin.image.agent.qtpaddin;

import com.google.gson.Gson;

import java.awt.Rectangle;
import java.util.List;

/**
 * A testable object of the add-in's object repository (driver, device, application, container,
 * element).
 */
public interface ITestable {

	ObjectID getObjectID();

	ITestable getParent();

	List<ITestable> getChildren();

	List<ITestable> getChildren(String filter);

	String getDisplayName();

	String getElementType();

	List<Object> getProperties(String[] names);

	tagRECT getRectangle();

	Object run(String path, Object... args);

	String learnChildObjects(String xmlQuery, List<String> idMap);

	/**
	 * The description of this object and its ancestors, as nested Element XML.
	 */
	String buildDescription();

	/**
	 * A rectangle as the add-in takes it: top, bottom, left and right edges.
	 */
	class tagRECT {
		public int top;
		public int bottom;
		public int left;
		public int right;

		public tagRECT(int top, int bottom, int left, int right) {
			this.top = top;
			this.bottom = bottom;
			this.left = left;
			this.right = right;
		}

		public Rectangle toRectangle() {
			return new Rectangle(left, top, right - left, bottom - top);
		}

		public String stringify() {
			return new Gson().toJson(this);
		}
	}

	/**
	 * What the add-in keeps of a testable: its id, its parent's id, its type and its name.
	 */
	class SerializedTestable {
		public String id;
		public String parentID;
		public String elementType;
		public String displayName;

		public static SerializedTestable fromTestable(ITestable testable) {
			SerializedTestable st = new SerializedTestable();
			st.id = testable.getObjectID().stringify();
			ITestable parent = testable.getParent();
			st.parentID = parent != null ? parent.getObjectID().stringify() : null;
			st.elementType = testable.getElementType();
			st.displayName = testable.getDisplayName();
			return st;
		}

		public String stringify() {
			return new Gson().toJson(this);
		}
	}
}
