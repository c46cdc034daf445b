/*
 * Three filter kinds; toString returns the label, so displays built from toString show the label.
 */
package com.torlelin.image.agent.android.adb.screen.ui;

enum QueryType {
	XPath("XPath Filter"), Text("Free Text Filter"), Regex(
			"Regular Expression Filter");

	private String label;

	private QueryType(String label) {
		this.label = label;
	}

	@Override
	public final String toString() {
		return label;
	}
}
