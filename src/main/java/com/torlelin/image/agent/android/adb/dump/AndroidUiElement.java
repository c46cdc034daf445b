package com.torlelin.image.agent.android.adb.dump;

import com.google.gson.annotations.SerializedName;

/**
 * One element of the Android agent's UI dump, read with Gson from the dump's JSON; children
 * nest the same way. Bounds are in device pixels; z is -1 when the agent sends none. Colors are
 * decimal RGB strings.
 */
public class AndroidUiElement {

	private String id;
	@SerializedName(value = "class", alternate = { "clazz" })
	private String clazz;
	private String knownSuperClass;
	private String text;
	private String tag;
	private String hint;
	private String error;
	private String cd;
	private String checked;
	private String focused;
	private String scroll;
	private String textColor;
	private String backColor;
	private String date;
	private String time;
	private String activity;
	private int x;
	private int y;
	private int w;
	private int h;
	private int z = -1;
	private boolean enabled = true;
	private boolean displayed = true;
	private boolean busy;
	private AndroidUiElement[] children;

	public String getId() {
		return id;
	}

	public String getClazz() {
		return clazz;
	}

	public String getKnownSuperClass() {
		return knownSuperClass;
	}

	public String getText() {
		return text;
	}

	public String getTag() {
		return tag;
	}

	public String getHint() {
		return hint;
	}

	public String getError() {
		return error;
	}

	public String getCd() {
		return cd;
	}

	public String getChecked() {
		return checked;
	}

	public String getFocused() {
		return focused;
	}

	public String getScroll() {
		return scroll;
	}

	public String getTextColor() {
		return textColor;
	}

	public String getBackColor() {
		return backColor;
	}

	public String getDate() {
		return date;
	}

	public String getTime() {
		return time;
	}

	public String getActivity() {
		return activity;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}

	public int getZ() {
		return z;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isDisplayed() {
		return displayed;
	}

	public boolean isBusy() {
		return busy;
	}

	/** Never null: an element without children has an empty array. */
	public AndroidUiElement[] getChildren() {
		return children == null ? new AndroidUiElement[0] : children;
	}
}
