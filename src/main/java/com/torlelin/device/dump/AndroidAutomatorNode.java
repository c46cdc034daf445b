package com.torlelin.device.dump;

import com.google.gson.annotations.SerializedName;

/**
 * One node of the UI Automator dump that the device sends as JSON, with its children. Bounds come
 * as text, such as "[0,0][1080,1920]".
 */
public class AndroidAutomatorNode {
	private int index;
	@SerializedName(value = "id", alternate = {"resource-id", "resourceId"})
	private String id;
	private String text;
	@SerializedName(value = "class", alternate = {"clazz"})
	private String clazz;
	@SerializedName(value = "package", alternate = {"packageName"})
	private String packageName;
	@SerializedName(value = "content-desc", alternate = {"contentDesc"})
	private String contentDesc;
	private String knownSuperClass;
	private String bounds;
	private String hidden;
	private boolean checkable;
	private boolean checked;
	private boolean clickable;
	private boolean enabled;
	private boolean focusable;
	private boolean focused;
	private boolean scrollable;
	@SerializedName(value = "long-clickable", alternate = {"longClickable"})
	private boolean longClickable;
	private boolean password;
	private boolean selected;
	private boolean visibleToUser;
	private AndroidAutomatorNode[] child;

	public int getIndex() {
		return index;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getClazz() {
		return clazz;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getContentDesc() {
		return contentDesc;
	}

	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	public String getBounds() {
		return bounds;
	}

	public String getHidden() {
		return hidden;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public boolean isChecked() {
		return checked;
	}

	public boolean isClickable() {
		return clickable;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public boolean isFocused() {
		return focused;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	public boolean isLongClickable() {
		return longClickable;
	}

	public boolean isPassword() {
		return password;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isVisibleToUser() {
		return visibleToUser;
	}

	/**
	 * The child nodes; null for a leaf
	 */
	public AndroidAutomatorNode[] getChild() {
		return child;
	}
}
