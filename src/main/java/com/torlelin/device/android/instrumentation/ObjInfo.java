package com.torlelin.device.android.instrumentation;

/**
 * One element found by the instrumentation, read from JSON. Position and size come either as
 * x, y, w, h or as the location and size pairs; enabled and selected come as text or as
 * booleans.
 */
public class ObjInfo {
	private String id;
	private String text;
	private String psspc_value;
	private int x;
	private int y;
	private int w;
	private int h;
	private int[] location;
	private int[] size;
	private String enabled;
	private String selected;
	private boolean displayed;

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public String getPsspc_value() {
		return psspc_value;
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

	public int[] getLocation() {
		return location;
	}

	public int[] getSize() {
		return size;
	}

	public String getEnabled() {
		return enabled;
	}

	public String getSelected() {
		return selected;
	}

	public boolean isEnabled() {
		return Boolean.parseBoolean(enabled);
	}

	public boolean isSelected() {
		return Boolean.parseBoolean(selected);
	}

	public boolean isDispayed() {
		return displayed;
	}
}
